/*
 * Backs a list screen that shows every feature flag grouped into sections by dotted namespace,
 * with a header row for each section followed by its flag rows. The constructor and filterAdapter
 * rebuild the sections map from the repository. getCount, getItem and getItemViewType then walk
 * that same map in its iteration order to turn a flat list position into either a section name or
 * a full flag name. getView draws each row, and a flag row's button opens a dialog that sets or
 * clears a local override through Rox, then asks the list to redraw.
 */
package io.rollout.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import io.rollout.android.R;
import io.rollout.android.Rox;
import io.rollout.flags.ClientFlag;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxStringBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlagsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater = null;
    private final FeatureFlagsRepository flagsRepository;
    private final FlagsListActivity activity;
    /**
     * Maps a section name to the full names of its flags in case-insensitive order. The map is
     * replaced whole on each filter change and never edited in place, so the position arithmetic
     * in the other methods stays consistent.
     */
    private Map<String, List<String>> sections;
    /**
     * An empty string means no filter. Otherwise it is matched case-insensitively, against the
     * last name segment only for namespaced flags.
     */
    private String filterKey;

    public FlagsAdapter(FlagsListActivity context, FeatureFlagsRepository featureFlagsRepository) {
        activity = context;
        flagsRepository = featureFlagsRepository;
        filterKey = "";
        sections = groupFlagsByNamespace();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void filterAdapter(String filterKey) {
        this.filterKey = filterKey;
        sections = groupFlagsByNamespace();
        notifyDataSetChanged();
    }

    private Map<String, List<String>> groupFlagsByNamespace() {
        Map<String, List<String>> map = new HashMap<>();

        String[] flagNames = flagsRepository.getAllFlags().keySet().toArray(new String[0]);
        // Sorting before grouping keeps each section's list in case-insensitive order, because
        // entries are appended in the order they are met.
        Arrays.sort(flagNames, String.CASE_INSENSITIVE_ORDER);

        for (String flagName : flagNames) {
            // Example: "app.ui.darkMode" splits into app, ui and darkMode, giving section "app.ui"
            // and short name "darkMode", while "beta" has one piece and goes to Default Namespace.
            // A filter of "dark" keeps the first; "ui" keeps neither, because a namespaced flag is
            // tested on its short name alone.
            String[] namespacePieces = flagName.split("\\.");

            if (namespacePieces.length <= 1) {
                if (filterKey.isEmpty() || flagName.toLowerCase().contains(filterKey.toLowerCase())) {
                    String key = "Default Namespace";
                    // A section is created only when a flag passes the filter, so a namespace with
                    // no matches gets no header row.
                    if (!map.containsKey(key))
                        map.put(key, new ArrayList<String>());
                    map.get(key).add(flagName);
                }
            } else {
                String flagShortName = namespacePieces[namespacePieces.length - 1];
                if (filterKey.isEmpty() || flagShortName.toLowerCase().contains(filterKey.toLowerCase())) {
                    String namespace = TextUtils.join(".", Arrays.copyOfRange(namespacePieces, 0, namespacePieces.length - 1));
                    if (!map.containsKey(namespace))
                        map.put(namespace, new ArrayList<String>());
                    map.get(namespace).add(flagName);
                }
            }
        }
        return map;
    }

    /**
     * Each section adds one header row plus one row per flag, so sections holding 2 and 3 flags
     * give 7 rows.
     */
    public int getCount() {
        int count = 0;
        for (List<String> lst : this.sections.values())
            count += (lst.size() + 1);
        return count;
    }

    /**
     * Flattens the map into header, its flags, next header, its flags, in map iteration order, and
     * indexes into that list. The result is a String either way, and the list is rebuilt on every
     * call.
     */
    public Object getItem(int position) {
        List<Object> all = new ArrayList<>();
        for (String namespace : this.sections.keySet()) {
            all.add(namespace);
            all.addAll(this.sections.get(namespace));
        }
        return all.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for a section header and 0 for a flag row. With sections of 2 and 3 flags the
        // running count is 0 and then 3, so only positions 0 and 3 return 1.
        int count = 0;
        boolean isSeparator = false;
        for (List<String> lst : sections.values()) {
            if (position == count) {
                isSeparator = true;
                break;
            }
            count += (lst.size() + 1);
        }
        return isSeparator ? 1 : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = null;
        View view = convertView;

        int type = getItemViewType(position);

        boolean inflate = convertView == null;
        // A recycled view is reused only if its holder matches the row type needed now. A header
        // view handed back for a flag row, or the reverse, is inflated afresh so the casts below
        // hold.
        inflate = inflate || (type == 0 && convertView.getTag() != null && !(convertView.getTag() instanceof FlagViewHolder));
        inflate = inflate || (type == 1 && convertView.getTag() != null && !(convertView.getTag() instanceof SeparatorViewHolder));
        if (inflate) {
            switch (type) {
                case 0:
                    holder = new FlagViewHolder();
                    view = layoutInflater.inflate(R.layout.flag_row_layout, null);
                    ((FlagViewHolder) holder).text = view.findViewById(R.id.flagListText);
                    ((FlagViewHolder) holder).subtext = view.findViewById(R.id.flagListSubtext);
                    ((FlagViewHolder) holder).button = view.findViewById(R.id.flagValueButton);
                    break;
                case 1:
                    holder = new SeparatorViewHolder();
                    view = layoutInflater.inflate(R.layout.flag_separator_layout, null);
                    holder.text = view.findViewById(R.id.textSeparator);
                    break;
            }
            view.setTag(holder);
        } else
            holder = (BaseViewHolder) view.getTag();

        if (type == 0) {
            // getItem yields the full dotted name here, which is the key the repository is looked
            // up by.
            ClientFlag flag = (ClientFlag) flagsRepository.getFeatureFlagByName((String) getItem(position));
            String name = flag.getName();
            String subText = "Original value";
            String btnText = flag.peekCurrentValue();
            // With an override, the subtext shows the original value and the button shows the
            // override instead of the current value.
            if (Rox.getOverrides().hasOverride(name)) {
                subText = String.format("Overriding original value: %s", flag.peekOriginalValue());
                btnText = Rox.getOverrides().getOverride(name);
            }

            String[] namespacePieces = name.split("\\.");
            String flagName = namespacePieces.length <= 1 ? name : namespacePieces[namespacePieces.length - 1];

            FlagViewHolder flagViewHolder = (FlagViewHolder) holder;
            flagViewHolder.text.setText(camelToTitleCase(flagName));
            flagViewHolder.subtext.setText(subText);
            flagViewHolder.button.setText(btnText);
            // The listener keeps the full name for the override calls and the short name for the
            // dialog title.
            flagViewHolder.button.setOnClickListener(new OverrideClickListener(name, flagName));
        } else
            holder.text.setText((String) getItem(position));
        return view;
    }

    // Splits a camel-case name into space-separated words and capitalizes the first letter.
    private static String camelToTitleCase(String camelName) {
        // Splits before a capital that follows a non-capital, and before a capital that starts a
        // capitalised word after an acronym. "darkModeURLValue" gives dark, Mode, URL and Value,
        // which come out as "Dark Mode URL Value " with a trailing space.
        StringBuffer buffer = new StringBuffer();
        for (String word : camelName.split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])")) {
            buffer.append(word);
            buffer.append(' ');
        }
        String spaced = buffer.toString();
        return spaced.substring(0, 1).toUpperCase(Locale.getDefault()) + spaced.substring(1);
    }

    public static class BaseViewHolder {
        public TextView text;
    }

    public static class SeparatorViewHolder extends BaseViewHolder {
    }

    public static class FlagViewHolder extends BaseViewHolder {
        public TextView subtext;
        public Button button;
    }

    /**
     * Offers the flag's variations plus a final Reset entry.
     */
    final class OverrideClickListener implements View.OnClickListener {

        private String flagName;
        private String title;

        OverrideClickListener(String flagName, String title) {
            this.flagName = flagName;
            this.title = title;
        }

        @Override
        public final void onClick(View v) {
            RoxStringBase flag = flagsRepository.getFeatureFlagByName(flagName);
            // Only client flags carry variations to pick from, so any other flag type gets no
            // dialog.
            if (!(flag instanceof ClientFlag))
                return;
            String[] variations = ((ClientFlag) flag).getVariations();
            // Example: variations red and blue give the options red, blue, Reset. Choosing index 2
            // clears the override, while index 0 overrides the flag to red.
            final String[] options = Arrays.copyOf(variations, variations.length + 1);
            options[options.length - 1] = "Reset";
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Override value for: " + title);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    if (which >= (options.length - 1))
                        Rox.getOverrides().clearOverride(flagName);
                    else
                        Rox.getOverrides().setOverride(flagName, options[which]);
                    // Redraws the rows so the button and subtext reflect the new override state.
                    notifyDataSetChanged();
                }
            });
            builder.create().show();
        }
    }
}
