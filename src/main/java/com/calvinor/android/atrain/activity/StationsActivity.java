/*
 * Shows a searchable, sectioned list of station names with a pinned section header and a
 * fast-scroll index. onStart builds the index once from all stations. Each keystroke in the search
 * box starts the adapter's Filter, whose results replace the station list and rebuild the same
 * shared lists in place. itemNames and sectionLabels are parallel lists, one entry per row.
 * sectionTitles holds each distinct label in display order, which is what the SectionIndexer and
 * pinned-header methods use.
 */
package com.calvinor.android.atrain.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.Station;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StationsActivity extends BaseActivity {
    /**
     * Full station list, kept so that an empty search can restore it; StationsFilter always
     * matches against this list, never against the narrowed one.
     */
    public List<Station> allStations;
    /**
     * Stations currently shown; buildIndex reads this list, and publishResults replaces it with
     * each filter result.
     */
    public List<Station> stations;
    EditText searchBox;
    private ListView listView;
    /**
     * Section label of each row, parallel to itemNames, so sectionLabels.get(i) is the header for
     * row i.
     */
    public List<String> sectionLabels;
    /**
     * Maps an upper-cased first letter of getSpinyin to the station names under that letter, in
     * station order.
     */
    public Map<String, List<String>> sectionGroups;
    /**
     * Distinct section labels in display order: the hot-city label first, then the letters sorted.
     */
    public List<String> sectionTitles;
    /**
     * Row texts; the adapter is built over this very list object, so buildIndex clears and refills
     * it rather than assigning a new list.
     */
    public List<String> itemNames;
    final String[] hotCities = {"北京", "上海", "天津", "重庆", "长沙", "成都",
            "广州", "深圳", "武昌", "汉口", "武汉", "西安", "郑州", "南京",
            "南昌", "沈阳", "石家庄", "福州", "贵阳", "哈尔滨", "呼和浩特",
            "合肥", "杭州", "海口", "济南", "昆明", "拉萨", "兰州", "南宁",
            "长春", "太原", "乌鲁木齐", "银川"
    };
    StationsAdapter adapter;
    boolean initialized = false;

    /**
     * Held in a field so that onDestroy can detach the same instance it attached.
     */
    private TextWatcher searchWatcher = new StationsFilterTextWatcher();

    final class StationsFilterTextWatcher implements TextWatcher {
        final StationsActivity activity = StationsActivity.this;

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Posts a StationsFilterRunnable built from this watcher and the new text onto the UI
            // thread.
            StationsActivity.this.runOnUiThread(new StationsFilterRunnable(this, s));
        }
        @Override
        public final void afterTextChanged(Editable s) {

        }
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.stations_view);

        this.searchBox = (EditText)this.findViewById(R.id.search_box);
        this.listView = (ListView)this.findViewById(R.id.list);
        this.listView.setFastScrollEnabled(true);
        this.searchBox.addTextChangedListener(this.searchWatcher);
        this.searchBox.setOnClickListener(new StationsCursorEndListener(this));
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Guards against rebuilding the index and rebinding the adapter each time the activity is
        // restarted.
        if (! initialized) {

            this.stations = new ArrayList<Station>(AppHelper.getInstance(this).getStations());
            // Both fields point to one list until the first filter result replaces stations.
            this.allStations = stations;
            this.sectionLabels = new ArrayList<String>();
            this.itemNames = new ArrayList<String>();
            this.sectionGroups = new HashMap<String, List<String>>();
            this.sectionTitles = new ArrayList<String>();
            // false prepends every hot city, since no search has narrowed the list yet.
            this.buildIndex(false);

            LayoutInflater inflater = this.getLayoutInflater();
            this.adapter = new StationsAdapter(this);
            this.listView.setAdapter(this.adapter);

            // The pinned header view is only set when the layout supplies a PinnedHeaderListView.
            if (this.listView instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView)this.listView).setPinnedHeaderView(inflater.inflate(R.layout.list_section, this.listView, false));
            }
            // The adapter also listens to scrolling so that it can reposition the pinned header.
            this.listView.setOnScrollListener(this.adapter);
            this.listView.setSaveEnabled(false);
            this.listView.setOnItemClickListener(new StationsItemClickListener(this));
            this.initialized = true;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Detaches the watcher attached in onCreate.
        this.searchBox.removeTextChangedListener(this.searchWatcher);

    }

    // Prepends the given cities (or all hot cities when null) as the leading "主要" section.
    private void addSections(String[] sections) {

        this.sectionTitles.add(0, "主要");

        if (sections == null)
            sections = this.hotCities;

        // Inserting each name at index 0 reverses order, so the list is reversed first: for {A, B,
        // C}, C then B then A are inserted, which leaves A, B, C at the top. One label is added
        // for each name, keeping itemNames and sectionLabels parallel.
        List<String> sectionList = Arrays.asList(sections);
        Collections.reverse(sectionList);

        for (String section : sectionList) {

            this.itemNames.add(0, section);
            this.sectionLabels.add(0, "主要");
        }
    }

    /**
     * Rebuilds every index list from stations. Names are grouped by the first letter of getSpinyin
     * (an empty value would make substring throw). The groups are flattened in sorted letter
     * order, and hot-city rows are then placed in front.
     */
    private void buildIndex(boolean addHotCities) {

        List<Station> stations = this.stations;
        this.sectionGroups.clear();
        this.sectionTitles.clear();
        this.sectionLabels.clear();
        this.itemNames.clear();
        // A mutable copy of the hot cities, so that matched names can be removed while the field
        // stays untouched.
        List<String> sections = new ArrayList<String>(Arrays.asList(hotCities));

        for (Station station: stations) {

            String spinyin = station.getSpinyin();
            String stationName = station.getName();
            String initial = spinyin.substring(0, 1).toUpperCase();

            List<String> group = this.sectionGroups.get(initial);
            // A name already in its group is not added again.
            if (group != null) {

                if (!group.contains(stationName)) {
                    group.add(stationName);
                }

            } else {

                group = new ArrayList<String>();
                group.add(stationName);
                this.sectionGroups.put(initial, group);

            }
        }

        // HashMap keys have no order, so they are sorted to give the A..Z section order.
        List<String> sectionList = new ArrayList<String>(this.sectionGroups.keySet());
        Collections.sort(sectionList);
        this.sectionTitles.addAll(sectionList);

        Iterator<String> it = sectionList.iterator();
        while (it.hasNext()) {

            String section = it.next();
            List<String> group = this.sectionGroups.get(section);

            for (int i = 0; i < group.size(); i++) {

                this.sectionLabels.add(section);
                this.itemNames.add(group.get(i));

            }
        }

        // After a search, only hot cities that match a shown station get rows. They appear in the
        // order of the stations, each at most once. For example, if the stations include X and
        // then Y, and both are hot cities, the hot rows are X, Y.
        if (addHotCities) {

            List<String> hotCities = new ArrayList<String>();
            for (Station station: stations) {

                Iterator<String> iter = sections.iterator();
                while (iter.hasNext()) {

                    String next = iter.next();
                    if (!hotCities.contains(next) && station.getName().equalsIgnoreCase(next)) {

                        hotCities.add(next);
                        // Removing while iterating is only safe because the loop breaks at once;
                        // otherwise the iterator would throw ConcurrentModificationException.
                        sections.remove(next);
                        break;

                    }

                }

            }
            String[] array = new String[hotCities.size()];
            hotCities.toArray(array);
            this.addSections(array);

        } else {

            this.addSections(null);

        }

    }

    final class StationsAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener, SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {

        boolean showSectionHeaders = true;
        Context context;
        private StationsFilter filter;

        public StationsAdapter(Context context) {
            // Backs the adapter with the shared itemNames list, so later in-place rebuilds show up
            // after notifyDataSetChanged.
            super(context, R.layout.stations_list_item, itemNames);
            this.context = context;
        }

        @Override
        public final Filter getFilter() {
            // Created lazily and reused, so every search goes through one Filter instance.
            if (this.filter == null)
                this.filter = new StationsFilter();

            return this.filter;
        }

        /**
         * Filters the list based on the given search text
         */
        private final class StationsFilter extends Filter {

            @Override
            protected final void publishResults(CharSequence constraint, FilterResults results) {

                // This runs on the UI thread after performFiltering; an empty search hands back
                // allStations itself, which is an ArrayList, so the cast holds.
                stations = (ArrayList<Station>)results.values;
                buildIndex(true);
                // Turning fast scroll off and on again makes the fast scroller pick up the rebuilt
                // section titles.
                listView.setFastScrollEnabled(false);
                listView.setFastScrollEnabled(true);
                StationsAdapter.this.notifyDataSetChanged();

            }

            @Override
            protected final FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<Station> result = new ArrayList<Station>();
                Station station = null;

                if (constraint != null && constraint.toString().length() > 0) {

                    String str = constraint.toString().toUpperCase();

                    for (int i = 0; i < allStations.size(); i++) {

                        station = allStations.get(i);

                        if (station.getSpinyin().startsWith(str)
                                || station.getFpinyin().startsWith(str)
                                || station.getName().startsWith(str))
                            result.add(station);

                    }
                    try {
                        // Sorts by Station's natural order; if sorting throws, the matches are
                        // kept in list order.
                        Collections.sort(result);
                    } catch (Throwable e) {

                    }

                    results.values = result;
                    results.count = result.size();

                } else {

                    // An empty or null search returns the full list unchanged.
                    synchronized (allStations) {

                        results.values = allStations;
                        results.count = allStations.size();

                    }

                }
                return results;
            }
        }

        @Override
        public final int getCount() {
            // Rows are read from itemNames, which holds the hot-city rows as well as every station.
            return StationsActivity.this.itemNames == null ? 0 : StationsActivity.this.itemNames.size();
        }

        @Override
        public final View getView (final int i, final View convertView, final ViewGroup group) {

            View view = convertView;
            if (view == null) {

                final LayoutInflater inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.stations_list_item, null);

                ViewHolder holder = new ViewHolder();
                holder.headerContainer = view.findViewById(R.id.header);
                holder.headerText = (TextView)view.findViewById(R.id.header_text);
                holder.nameText = (TextView)view.findViewById(R.id.name);
                view.setTag(holder);

            }
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.nameText.setText(itemNames.get(i));

            // Equals i unless there are no rows, in which case it is -1.
            int j = adjustPosition(i);
            boolean showSectionHeaders = StationsAdapter.this.showSectionHeaders;

            boolean headerVisibility = false;
            if (showSectionHeaders) {

                String sectionLabel = sectionLabels.get(j);

                // A header shows only on the first row of a run of equal labels. For example,
                // labels [H, H, A, A, B] give headers at rows 0, 2 and 4.
                if (j > 0 && sectionLabels.get(j - 1).equals(sectionLabel))
                    ;
                else
                    headerVisibility = true;

                // Rows with an empty label hide their header even at the start of a run.
                if (!headerVisibility || TextUtils.isEmpty(sectionLabel)) {
                    holder.headerContainer.setVisibility(View.GONE);
                } else {
                    holder.headerText.setText(sectionLabel);
                    holder.headerContainer.setVisibility(View.VISIBLE);
                }

            } else {

                holder.headerContainer.setVisibility(View.GONE);

            }
            return view;
        }

        @Override
        public final int getPositionForSection(int i) {
            int j = -1;

            try {
                String sectionLabel = sectionTitles.get(i);
                j = sectionLabels.indexOf(sectionLabel);
            } catch (Exception e1) {

            }

            return j;
        }

        @Override
        public final int getSectionForPosition(int i) {
            int found = -1;
            try {
                String sectionLabel = sectionLabels.get(i);
                found = sectionTitles.indexOf(sectionLabel);
            } catch (Exception e) {

            }

            return found;
        }

        private int adjustPosition(int i) {
            int j = i;
            if (StationsActivity.this.itemNames.size() == 0) {
                j = -1;
            }

            return j;
        }

        @Override
        public final Object[] getSections() {

            return sectionTitles.toArray();
        }

        @Override
        public final void onScroll(AbsListView absListView, int i, int j, int k) {
            if (absListView instanceof PinnedHeaderListView) {

                try {
                    ((PinnedHeaderListView) absListView).configurePinnedHeader(i);
                } catch (Exception e) {
                }

            }
        }

        @Override
        public final void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public final int getHeaderState(int i) {
            int j = adjustPosition(i);
            if (j < 0) {
                return 0;
            }

            int k = getSectionForPosition(j);
            int n = getPositionForSection(k + 1);
            if (n == -1 || j != n - 1)
                return 1;
            else
                return 2;
        }

        @Override
        public final void configureHeader(View view, int i, int j) {
            HeaderTag headerTag = (HeaderTag)view.getTag();

            // On first use, caches the header's text view and its original colours and background
            // on the view, so fades can be undone later.
            if (headerTag == null) {

                headerTag = new HeaderTag();
                headerTag.headerText = (TextView)view.findViewById(R.id.header_text);
                headerTag.headerTextColors = headerTag.headerText.getTextColors();
                headerTag.headerBackground = view.getBackground();
                view.setTag(headerTag);

            }

            getSectionForPosition(adjustPosition(i));

            // The size check keeps an out-of-range position from throwing.
            if (sectionLabels.size() > i) {

                String sectionLabel = sectionLabels.get(i);
                headerTag.headerText.setText(sectionLabel);

            }

            // An alpha of 255 restores the original background and colours. Any other value fades
            // the text by reusing its default colour with j as the alpha.
            if (j == 255) {

                view.setBackgroundDrawable(headerTag.headerBackground);
                headerTag.headerText.setTextColor(headerTag.headerTextColors);

            } else {
                int k = headerTag.headerTextColors.getDefaultColor();
                headerTag.headerText.setTextColor(Color.argb(j, Color.red(k), Color.green(k), Color.blue(k)));
            }
        }

    }

    /**
     * Per-view cache for the pinned header, holding its original look.
     */
    static final class HeaderTag {
        public TextView headerText;
        public Drawable headerBackground;
        public ColorStateList headerTextColors;
    }

    /**
     * Per-row cache of the row's child views, so getView looks them up only when it inflates a new
     * row.
     */
    static final class ViewHolder {
        public TextView headerText;
        public View headerContainer;
        public TextView nameText;
    }

}
