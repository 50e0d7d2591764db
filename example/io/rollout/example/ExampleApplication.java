package io.rollout.example;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.rollout.android.Rox;
import io.rollout.android.activities.FlagsListActivity;
import io.rollout.android.client.RoxOptions;
import io.rollout.client.SelfManagedOptions;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;

/**
 * An app that uses the SDK: it declares one flag of each type, sets a custom property, sets up
 * against a self-managed server (the stand-in of stubs/), prints its flags once the configuration
 * has been fetched, then opens the flags screen.
 */
public class ExampleApplication extends Application {

    public static class Flags extends RoxContainer {
        public final RoxFlag showBanner = new RoxFlag(false);
        public final RoxString theme = new RoxString("light", new String[]{"light", "dark"});
        public final RoxInt pageSize = new RoxInt(10, new int[]{10, 25, 50});
        public final RoxDouble discount = new RoxDouble(0.0, new double[]{0.15});
    }

    private final Flags flags = new Flags();

    @Override
    public void onCreate() {
        super.onCreate();
        // Flags and custom properties live in static state, so registering them before setup is
        // allowed. They are then in place when the first configuration is applied.
        Rox.register("example", flags);
        Rox.setCustomStringProperty("tier", "gold");
        final Handler mainThread = new Handler(Looper.getMainLooper());
        Rox.setup(this, "example-app-key", new RoxOptions.Builder()
                .withSelfManagedOptions(new SelfManagedOptions(System.getProperty("rox.example.server", "http://127.0.0.1:8765")))
                .withConfigurationFetchedHandler(metadata -> mainThread.post(this::showFlags))
                .build());
    }

    private void showFlags() {
        System.out.println("example.showBanner = " + flags.showBanner.getValue());
        System.out.println("example.theme      = " + flags.theme.getValue());
        System.out.println("example.pageSize   = " + flags.pageSize.getValue());
        System.out.println("example.discount   = " + flags.discount.getValue());
        // NEW_TASK is needed because an Application context, not an activity, starts this
        // activity.
        startActivity(new Intent(this, FlagsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
