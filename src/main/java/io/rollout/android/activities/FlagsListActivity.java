/*
 * Shows the flag list screen. It inflates the layout, wires the search box to the adapter's
 * filter, and attaches a FlagsAdapter built over the core flag repository. If building the adapter
 * fails, the error is logged and the screen closes.
 */
package io.rollout.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import io.rollout.android.R;
import io.rollout.android.Rox;
import io.rollout.client.Core;
import io.rollout.logging.Logging;

public class FlagsListActivity extends Activity {

    private FlagsAdapter adapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rox_flag_activity_menu, menu);
        return true;
    }

    /**
     * Clears every override at once and redraws the list, so each button falls back to its current
     * value.
     */
    public void resetAll(MenuItem item) {
        Rox.getOverrides().clearOverrides();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flag_list_layout);

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke regroups the flags. The adapter field is read at call time, so it
                // is already assigned by the time typing can start.
                adapter.filterAdapter(newText);
                return false;
            }
        });

        try {
            adapter = new FlagsAdapter(this, Core.getFeatureFlagsRepository());
            final ListView listView = findViewById(R.id.flagList);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
        } catch (Exception e) {
            Logging.getLogger().error("Rox: could not list the flags", e);
            finish();
        }
    }
}
