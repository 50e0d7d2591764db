package io.rollout.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import io.rollout.android.R;
import io.rollout.android.Rox;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlagsListActivityTest {

    public static class Screen extends RoxContainer {
        public final RoxString fontName = new RoxString("serif", new String[]{"sans", "mono"});
        public final RoxFlag darkMode = new RoxFlag(false);
    }

    public static class Listing extends RoxContainer {
        public final RoxInt gammaCount = new RoxInt(3, new int[]{5});
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static View row(ListView list, String flagName) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(items(list).indexOf(flagName), null, list);
    }

    @Test
    public void listsFiltersOverridesAndResetsFlags() {
        Screen screen = new Screen();
        Rox.register("screen", screen);
        Rox.register("listing", new Listing());
        FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.flagList);

        List<String> items = items(list);
        assertTrue(items.contains("screen"));
        assertTrue(items.contains("listing"));
        assertEquals(items.indexOf("screen") + 1, items.indexOf("screen.darkMode"));
        assertTrue(items.contains("screen.fontName"));
        View fontRow = row(list, "screen.fontName");
        assertEquals("Font Name ", ((TextView) fontRow.findViewById(R.id.flagListText)).getText().toString());
        assertEquals("serif", ((Button) fontRow.findViewById(R.id.flagValueButton)).getText().toString());
        assertEquals("screen", ((TextView) list.getAdapter().getView(items.indexOf("screen"), null, list)
                .findViewById(R.id.textSeparator)).getText().toString());

        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("gamma", false);
        assertEquals("[listing, listing.gammaCount]", items(list).toString());
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("", false);

        row(list, "screen.fontName").findViewById(R.id.flagValueButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        assertEquals("mono", screen.fontName.getValue());
        fontRow = row(list, "screen.fontName");
        assertEquals("mono", ((Button) fontRow.findViewById(R.id.flagValueButton)).getText().toString());
        assertEquals("Overriding original value: serif", ((TextView) fontRow.findViewById(R.id.flagListSubtext)).getText().toString());

        row(list, "screen.darkMode").findViewById(R.id.flagValueButton).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(screen.darkMode.getValue());

        Menu menu = new PopupMenu(activity, list).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(menu.performIdentifierAction(R.id.resetAll, 0));
        assertFalse(Rox.getOverrides().hasOverride("screen.fontName"));
        assertEquals("serif", screen.fontName.getValue());
        assertFalse(screen.darkMode.getValue());
    }
}
