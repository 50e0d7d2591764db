package io.rollout.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import io.rollout.android.R;
import io.rollout.android.activities.FlagsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Hosts ExampleApplication under Robolectric, the Android host here: Robolectric creates the app,
 * this runs its main thread until the app opens the flags screen, then shows what that screen lists.
 * Run by example/run, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Intent started = null;
        // Up to 500 tries with a 20 ms sleep each, about 10 seconds, for the server to answer.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(20);
            // The main looper holds the posted showFlags until it is idled here; without this call
            // no activity is ever started.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Stays null when no configuration came from the server, since a cached one does not call
        // the handler.
        assertNotNull("The app got no configuration from " + System.getProperty("rox.example.server"), started);

        FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class, started).setup().get();
        ListView list = activity.findViewById(R.id.flagList);
        ListAdapter adapter = list.getAdapter();
        System.out.println("FlagsListActivity lists:");
        for (int i = 0; i < adapter.getCount(); i++) {
            Button value = adapter.getView(i, null, list).findViewById(R.id.flagValueButton);
            // A row without a value button prints only its item, in brackets.
            System.out.println(value == null ? "  [" + adapter.getItem(i) + "]" : "    " + adapter.getItem(i) + " -> " + value.getText());
        }
    }
}
