package io.rollout.flags;

/**
 * Represents the freeze state for a flag
 */
public enum Freeze {
    /**
     * Flags will stay frozen until the App is launched
     */
    UntilLaunch(1),

    /**
     * Flags will stay frozen until the App gets to the foreground
     */
    UntilForeground(2),

    /**
     * Flags are not frozen
     */
    None(3);

    /**
     * Order matters: a lower number freezes for longer, and unfreeze compares these numbers.
     */
    private final int level;

    Freeze(int level) {

        this.level = level;
    }

    /**
     * The level of freeze
     */
    public final int getLevel() {

        return level;
    }


}
