/*
 * Shows ticket search results as rows with train times, seat counts per class and optional section
 * headers. rebuildSections computes one key per item from the sort mode read from the
 * TicketsActivity context, plus the distinct keys in first-seen order. getView shows an inline
 * header on the first row of each run of equal keys. getHeaderState and configureHeader drive the
 * pinned header that PinnedHeaderListView draws, while onScroll reports the first visible row.
 * Headers appear only when there is more than one distinct key.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.activity.TicketsActivity;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.utils.BlankChecks;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.SafeStrings;
import com.calvinor.android.atrain.utils.TrainTypeUtils;

import java.util.ArrayList;
import java.util.List;

public final class TicketsAdapter extends ArrayAdapter<TicketsInfoItem> implements
        AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * Offset added to positions in the pinned-header callbacks before they index headerKeys; at 0,
     * list positions and item indexes coincide.
     */
    public final int fixedCount = 0;
    int headerBackground;

    /**
     * Read from the activity on each rebuild: 0 groups by departure period, 1 by arrival period, 2
     * by train type, 3 by ticket availability, and 4 gives no sections.
     */
    int sortMode;

    private List<TicketsInfoItem> items;
    private Context context;
    /**
     * One key per item, index-aligned with items after each rebuild.
     */
    List<String> headerKeys;
    /**
     * The keys of headerKeys without duplicates, in the order each first appears; getHeaderState
     * walks it to find the next section.
     */
    List<String> distinctKeys;

    public String sectionKey;

    public TicketsAdapter(final Context context, final List<TicketsInfoItem> items) {
        super(context, R.layout.tickets_item_view, items);
        this.items = items;
        this.context = context;

        this.headerBackground = context.getResources().getColor(R.color.pinned_header_background);

        this.headerKeys = new ArrayList<String>();
        this.distinctKeys = new ArrayList<String>();

        // Both key lists must exist before this call, since rebuildSections clears them first.
        // rebuildSections also casts the context to TicketsActivity, so the adapter must be built
        // with that activity as its context.
        rebuildSections();
    }

    @Override
    public void notifyDataSetChanged() {
        if (this.context instanceof TicketsActivity) {
            TicketsActivity.reset();
        }
        // Keys are rebuilt before the superclass notifies the list, so rows redrawn by the
        // notification read keys that match the current items.
        rebuildSections();
        super.notifyDataSetChanged();
    }

    private void rebuildSections() {
        headerKeys.clear();
        distinctKeys.clear();
        // Mode 4 leaves both lists empty, so no headers show. A mode outside 0 to 4 gives every
        // item the key "", a single distinct key, which also hides the headers.
        sortMode = ((TicketsActivity) context).getSortBy2();

        if (sortMode != 4) {
            for (int i = 0; i < items.size(); i++) {
                final TicketsInfoItem item = items.get(i);

                String key = "";

                if (sortMode == 0) {
                    key = "出发时间: " + formatPeriod(item.getFromTime());
                }

                if (sortMode == 1) {
                    key = "到达时间: " + formatPeriod(item.getToTime());
                }

                if (sortMode == 2) {
                    final String type = item.getId();
                    key = TrainTypeUtils.trainTypeLabel(type);
                }

                if (sortMode == 3) {

                    // An item counts as having tickets when any of the sit, sleep or stand counts
                    // is above zero; parseCountOrZero turns the stand text into a count.
                    final int sitCountToCompare = item.getTotalSitToCompare();
                    final int sleepCountToCompare = item.getTotalSleepToCompare();

                    final String stand = item.getStand();
                    final int standCount = SafeStrings.parseCountOrZero(stand);

                    final boolean have = sitCountToCompare > 0 || sleepCountToCompare > 0
                            || standCount > 0;
                    if (have) {
                        key = "有余票";
                    } else {
                        key = "无票";
                    }

                }

                headerKeys.add(key);
                // Keys enter distinctKeys in first-seen order: item keys [A, A, B, A] give [A, B].
                if (!distinctKeys.contains(key)) {
                    distinctKeys.add(key);
                }
            }
        }

    }

    /**
     * Maps a time text to one of four six-hour period labels by its hour. "08:30" gives hour "08",
     * then "8", then 8, which is below 12 and picks the 06:00 - 12:00 label; "19:05" picks the
     * 18:00 - 24:00 label. A blank time, or an hour that does not parse, returns "Unknown".
     */
    private static String formatPeriod(final String time) {
        String label = "Unknown";
        boolean isNull = BlankChecks.isBlank(time);

        if (!isNull) {
            try {
                String hour = time.split(":")[0];

                // Only one leading zero is removed: "00" becomes "0", which parses to 0.
                hour = hour.startsWith("0") ? hour.substring(1) : hour;
                final int period = Integer.parseInt(hour);
                if (period < 6) {
                    label = "午夜 [00:00 - 06:00]";
                } else if (period < 12) {
                    label = "上午 [06:00 - 12:00]";
                } else if (period < 18) {
                    label = "下午 [12:00 - 18:00]";
                } else {
                    label = "晚上 [18:00 - 24:00]";
                }

            } catch (final Exception e) {

            }
        }
        return label;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row = convertView;
        // A new row gets an ItemHolder with its child views looked up once and stored as the tag;
        // recycled rows reuse that holder.
        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.tickets_item_view, null);

            final ItemHolder holder = new ItemHolder();

            holder.title1 = row.findViewById(R.id.title1);
            holder.title2 = row.findViewById(R.id.title2);

            holder.header = row.findViewById(R.id.header);
            holder.headerText = (TextView) row.findViewById(R.id.header_text);

            holder.trainId = (TextView) row.findViewById(R.id.trainID);
            holder.trainId2 = (TextView) row.findViewById(R.id.trainID2);
            holder.trainInfo = (TextView) row.findViewById(R.id.trainInfo);
            holder.trainSubInfo = (TextView) row.findViewById(R.id.trainSubInfo);

            holder.standTotal = (TextView) row.findViewById(R.id.trainStandTotal);
            holder.sitTotal = (TextView) row.findViewById(R.id.trainSitTotal);
            holder.sleepTotal = (TextView) row.findViewById(R.id.trainSleepTotal);

            holder.detailInfo = row.findViewById(R.id.detailInfo);

            holder.hardSit = (TextView) row.findViewById(R.id.hardsit);
            holder.softSit = (TextView) row.findViewById(R.id.softsit);
            holder.firstClassSit = (TextView) row.findViewById(R.id.firstclasssit);
            holder.secondClassSit = (TextView) row.findViewById(R.id.secondclasssit);

            holder.hardSleep = (TextView) row.findViewById(R.id.hardsleep);
            holder.softSleep = (TextView) row.findViewById(R.id.softsleep);

            holder.advText = (TextView) row.findViewById(R.id.adv);

            holder.standText = (TextView) row.findViewById(R.id.stand);
            holder.specialSit = (TextView) row.findViewById(R.id.specialsit);
            holder.commercialSit = (TextView) row.findViewById(R.id.commercialsit);

            holder.table = (TableLayout) row.findViewById(R.id.table);
            holder.labels = row.findViewById(R.id.labels);
            holder.values = row.findViewById(R.id.values);

            row.setTag(holder);
        }

        final TicketsInfoItem item = items.get(position);
        final ItemHolder holder = (ItemHolder) row.getTag();
        if (item != null) {

            final String id = item.getId();
            final String stand = item.getStand();
            final String sit = item.getTotalSitString();
            final String sleep = item.getTotalSleepString();

            String standTotalText;
            // Stand text equal to one marker is shown as "0" and the other marker is kept as text;
            // anything else goes through parseIntOrZero.
            if (stand != null && stand.equals("无")) {
                standTotalText = "0";
            } else if (stand != null && stand.equals("有")) {
                standTotalText = "有";
            } else {
                standTotalText = String.valueOf(SafeStrings.parseIntOrZero(stand));
            }
            setPaddedText(holder.hardSleep, item.getHardSleep());
            setPaddedText(holder.softSleep, item.getSoftSleep());
            setPaddedText(holder.hardSit, item.getHardSit());
            setPaddedText(holder.softSit, item.getSoftSit());
            setPaddedText(holder.firstClassSit, item.getFirstClassSit());
            setPaddedText(holder.secondClassSit, item.getSecondClassSit());
            setPaddedText(holder.commercialSit, item.getCommercialSit());
            setPaddedText(holder.specialSit, item.getSpecialSit());

            setPaddedText(holder.advText, item.getAdv());

            setPaddedText(holder.standText, stand);

            // Columns 0, 1 and 4 are first un-collapsed because a recycled row may carry another
            // item's layout. Then at most one is collapsed, checked in order: column 4 when adv is
            // empty, else column 1 when special sit is empty, else column 0 when commercial sit is
            // empty.
            holder.table.setColumnCollapsed(0, false);
            holder.table.setColumnCollapsed(1, false);
            holder.table.setColumnCollapsed(4, false);

            if (TextUtils.isEmpty(item.getAdv())) {
                holder.table.setColumnCollapsed(4, true);
            } else if (TextUtils.isEmpty(item.getSpecialSit())) {
                holder.table.setColumnCollapsed(1, true);
            } else if (TextUtils.isEmpty(item.getCommercialSit())) {
                holder.table.setColumnCollapsed(0, true);
            }

            holder.standTotal.setText(standTotalText);
            holder.sitTotal.setText(sit);
            holder.sleepTotal.setText(sleep);

            holder.trainId.setText(id);
            holder.trainId2.setText(id);
            holder.trainInfo.setText(item.getFrom() + ", " + item.getFromTime() + "  -  "
                    + item.getTo() + ", " + item.getToTime());
            holder.trainSubInfo.setText(TrainTypeUtils.trainTypeName(item.getId()) + ",  时长: "
                    + item.getDuration());

            // With tickets, the detail table and title1 show; without them, both are hidden and
            // title2 shows instead.
            final boolean haveTickets = item.haveTickets();
            if (haveTickets) {
                holder.detailInfo.setVisibility(View.VISIBLE);
                holder.title1.setVisibility(View.VISIBLE);
                holder.title2.setVisibility(View.GONE);
            } else {
                holder.detailInfo.setVisibility(View.GONE);
                holder.title1.setVisibility(View.GONE);
                holder.title2.setVisibility(View.VISIBLE);
            }

        }

        // The section index equals the position whenever any key exists, so the header checks
        // compare this row's key with the previous row's.
        final int section = getSectionPosition(position);
        final ItemHolder VH = (ItemHolder) row.getTag();
        final int keySize = headerKeys.size();
        // There is no inline header when there are no keys, when the position lies beyond
        // headerKeys, or when all rows share one key.
        if (section == -1 || keySize < section + 1 || distinctKeys.size() <= 1) {
            VH.header.setVisibility(View.GONE);
        } else {
            final String key = headerKeys.get(section);
            boolean show = true;
            // The header shows only on the first row of a run: with keys [A, A, B], rows 0 and 2
            // show A and B, and row 1 shows none.
            if (section > 0) {
                show = !headerKeys.get(section - 1).equals(key);
            }

            if (show) {
                VH.headerText.setText(key);
                VH.header.setVisibility(View.VISIBLE);
            } else {
                VH.header.setVisibility(View.GONE);
            }

        }

        return row;
    }

    /**
     * Returns the first item index whose key is distinctKeys[distinctIndex]. It returns -1 when
     * that key is absent or when the index is out of range, since the exception is caught.
     */
    private int findHeaderIndex(final int distinctIndex) {
        int index = -1;
        try {
            final String key = distinctKeys.get(distinctIndex);
            index = headerKeys.indexOf(key);
        } catch (final Exception e) {

        }
        return index;
    }

    /**
     * Returns where item headerIndex's key sits in distinctKeys, or -1 when headerIndex is out of
     * range.
     */
    private int findDistinctIndex(final int headerIndex) {
        int index = -1;
        try {
            final String key = headerKeys.get(headerIndex);
            index = distinctKeys.indexOf(key);
        } catch (final Exception e) {

        }
        return index;
    }

    private int getSectionPosition(final int position) {
        int s = -1;
        if (distinctKeys.size() > 0) {
            s = position;
        }
        return s;
    }

    /**
     * Stored as the row's tag, so findViewById runs only when a row is inflated.
     */
    static final class ItemHolder {

        public View title1;
        public View title2;

        public View header;
        public TextView headerText;

        public TextView trainId;
        public TextView trainId2;

        public TextView trainInfo;
        public TextView trainSubInfo;

        public TextView standTotal;
        public TextView sitTotal;
        public TextView sleepTotal;

        public View detailInfo;

        public TextView hardSit;
        public TextView softSit;
        public TextView firstClassSit;
        public TextView secondClassSit;
        public TextView commercialSit;
        public TextView specialSit;

        public TextView hardSleep;
        public TextView softSleep;

        public TextView advText;

        public TextView standText;

        public TableLayout table;
        public View labels;
        public View values;
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {
        // Only a PinnedHeaderListView receives the first visible row; exceptions from it are
        // ignored so scrolling continues.
        if (view instanceof PinnedHeaderListView) {
            try {
                ((PinnedHeaderListView) view).configurePinnedHeader(firstVisibleItem);
            } catch (final Exception e) {

            }
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

    }

    /**
     * 0: no pinned header; 1: header visible; 2: header pushed up by the next section.
     */
    @Override
    public int getHeaderState(final int position) {
        final int realPosition = position + fixedCount;
        final int section = getSectionPosition(realPosition);
        int state = 0;
        // With more than one distinct key the header is at least visible. It becomes state 2 when
        // this row is the last one before the first row of the next distinct key. With keys [A, A,
        // B], position 1 finds A at distinct index 0, looks up B at index 1 and finds its first
        // row 2; since 1 equals 2 - 1, it returns 2. In the last section the distinct index runs
        // past the end, yields -1, and the state stays 1.
        if (section >= 0 && distinctKeys.size() > 1) {
            state = 1;
            final int distinctIndex = findDistinctIndex(section) + 1;
            final int headerIndex = findHeaderIndex(distinctIndex);

            if (headerIndex != -1 && section == headerIndex - 1) {
                state = 2;
            }
        }
        return state;

    }

    @Override
    public void configureHeader(final View header, final int position, final int alpha) {
        final int realPosition = position + fixedCount;
        // The header's tag caches its text view, original text colours and background, and is
        // created on first use.
        HeaderHolder headerView = (HeaderHolder) header.getTag();

        if (headerView == null) {
            headerView = new HeaderHolder();
            headerView.text = (TextView) header.findViewById(R.id.header_text);
            headerView.textColors = headerView.text.getTextColors();
            headerView.background = header.getBackground();
            header.setTag(headerView);
        }

        // Text is set only when the position has a key; otherwise the header keeps its last text.
        if (headerKeys.size() > realPosition) {
            final String key = headerKeys.get(realPosition);

            headerView.text.setText(key);
        }

        // An alpha of 255 restores the original colour state list. A lower alpha is applied to the
        // default colour, so alpha 128 gives half-transparent text of the same RGB.
        if (alpha == 255) {

            headerView.text.setTextColor(headerView.textColors);
        } else {
            final int textColor = headerView.textColors.getDefaultColor();
            headerView.text.setTextColor(Color.argb(alpha, Color.red(textColor),
                    Color.green(textColor), Color.blue(textColor)));
        }

    }

    static final class HeaderHolder {
        public TextView text;
        public ColorStateList textColors;
        public Drawable background;
    }

    /**
     * Left-pads short counts so the columns line up: "5" becomes "  5" and "12" becomes " 12".
     * Longer text, an empty string or null is set unchanged.
     */
    private static void setPaddedText(final TextView view, String text) {

        if (text != null) {
            switch (text.length()) {
                case 2:
                    text = " " + text;

                    break;
                case 1:
                    text = "  " + text;
                    break;
                default:
                    break;
            }
        }
        view.setText(text);

    }

}
