package io.rollout.models;

/**
 * A flag's name and the value that was read, as handed to the impression handler.
 */
public class ReportingValue {

    private final String name;
    private final String value;

    /**
     * The value is the text from the flag's converter, e.g. "true" or "3".
     */
    public ReportingValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Renders as "name: value", e.g. "checkout: true".
        return String.format("%s: %s", name, value);
    }
}
