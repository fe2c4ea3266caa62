/*
 * Binds a list of train entries to list rows and drives a floating pinned group header over them.
 * The context must implement TrainsInfoAdapterUsage, which supplies the group mode and the travel
 * date. buildLabels runs at construction and on every notifyDataSetChanged, producing one group
 * label per item plus the distinct labels in first-seen order. getView fills each row from a
 * view-holder cache and shows an inline header on the first row of each run of equal labels. The
 * pinned-header callbacks and onScroll read the same two label lists to choose the floating
 * header's text, state and fade.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.TrainDetailsView;
import com.calvinor.android.atrain.TrainsView;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.StringUtils;
import com.calvinor.android.atrain.utils.TrainType;
import com.calvinor.android.common.utils.UIUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TrainsInfoAdaptor extends ArrayAdapter<TrainsInfoItem> implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * describeTimeOfDay returns this for a blank or unparseable time, so all such items fall into
     * one group.
     */
    private static final String DESC_TIME_UNKNOWN = "Unknown";
    /**
     * The label lists are indexed in parallel with this list, so they go stale after it changes
     * until buildLabels runs again.
     */
    private List<TrainsInfoItem> items;
    private Context context;
    /**
     * Offset added to positions in the pinned-header callbacks; since it is zero, positions map to
     * item indexes unchanged.
     */
    public final int defaultPosition = 0;
    int pinnedHeaderBackground;
    /**
     * One label per item at the same index as items; empty in group mode 3.
     */
    List<String> labels;
    /**
     * Distinct labels in first-seen order; an index into this list serves as a group number.
     */
    List<String> uniqueLabels;
    int groupMode;

    public TrainsInfoAdaptor(Context context, List<TrainsInfoItem> itemsList) {
        super(context, R.layout.trains_item_view, itemsList);
        this.items = itemsList;
        this.context = context;
        this.pinnedHeaderBackground = context.getResources().getColor(R.color.pinned_header_background);
        labels = new ArrayList<String>();
        uniqueLabels = new ArrayList<String>();
        // Labels must exist before the first getView; the cast inside buildLabels throws
        // ClassCastException if the context does not implement TrainsInfoAdapterUsage.
        buildLabels();
    }

    @Override
    public void notifyDataSetChanged() {
        if (context instanceof TrainsView) {
            ((TrainsView) context).onTrainsChanged();
        }
        // Must run before super.notifyDataSetChanged, because the redraw that call triggers reads
        // labels.
        buildLabels();
        super.notifyDataSetChanged();
    }

    // group modes: 0 = by departure time, 1 = by arrival time, 2 = by train type, 3 = no grouping
    private void buildLabels() {
        // Both lists are cleared first so repeated rebuilds do not accumulate entries.
        labels.clear();
        uniqueLabels.clear();
        TrainsInfoAdapterUsage trainsInfoAdapterUsage = ((TrainsInfoAdapterUsage)context) ;
        groupMode = trainsInfoAdapterUsage.getGroupMode();

        // Mode 3 leaves both lists empty, which makes toSectionIndex return -1 and hides every
        // header.
        if ( groupMode == 3 ) {
            return;
        }

        for ( int i = 0 ; i < items.size() ; i ++ ) {
            TrainsInfoItem item = items.get(i);
            // A mode outside 0 to 2 keeps this empty label, so every item lands in a single group.
            String label = "";
            if ( groupMode == 0 ) {
                label = "出发时间: "+ describeTimeOfDay(item.getFromTime());
            }
            if ( groupMode == 1 ) {
                label = "到达时间: "+ describeTimeOfDay(item.getToTime());
            }
            if ( groupMode == 2 ) {
                // Type grouping derives the label from the train id, not from getType.
                label = TrainType.getTrainTypeLabel(item.getId());
            }

            labels.add(label);
            if ( !uniqueLabels.contains(label) ) {
                uniqueLabels.add(label);
            }
        }

    }

    /**
     * Buckets a time into one of four six-hour bands by its hour alone; for example "07:45" gives
     * hour string "07", trimmed to "7", parsed as 7, which is below 12 and yields the morning
     * band, while "18:00" yields the evening band.
     */
    private static String describeTimeOfDay(String time) {
        if ( StringUtils.isBlank(time) ) {
            return DESC_TIME_UNKNOWN;
        }
        // A non-numeric hour makes parseInt throw; the empty catch then falls through to the
        // Unknown label.
        try {
            String hourStr = time.split(":")[0];
            // Only one leading zero is removed, so "00" becomes "0".
            if ( hourStr.startsWith("0") ) {
                hourStr = hourStr.substring(1);
            }
            int hour = Integer.parseInt(hourStr);
            if (hour < 6) {
                return "午夜 [00:00 - 06:00]";
            }
            if (hour < 12) {
                return "上午 [06:00 - 12:00]";
            }
            if (hour < 18) {
                return "下午 [12:00 - 18:00]";
            }
            return "晚上 [18:00 - 24:00]";
        } catch (Exception e) {
        }
        return DESC_TIME_UNKNOWN;
    }

    /**
     * Returns the live backing list; edits to it need notifyDataSetChanged before labels follow.
     */
    public final List<TrainsInfoItem> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Child views are looked up once per new row, and the holder is stored as the tag so
        // recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.trains_item_view_new, null);
            ListItemCache2 listItemCache = new ListItemCache2();
            listItemCache.centerLine = convertView.findViewById(R.id.center);
            listItemCache.leftLine = convertView.findViewById(R.id.left);
            listItemCache.rightLine = convertView.findViewById(R.id.right);
            listItemCache.header = convertView.findViewById(R.id.header);
            listItemCache.headerTextView = (TextView) convertView.findViewById(R.id.header_text);
            listItemCache.startLabel = (TextView) convertView.findViewById(R.id.start);
            listItemCache.endLabel = (TextView) convertView.findViewById(R.id.end);
            listItemCache.fromLabel = (TextView) convertView.findViewById(R.id.from);
            listItemCache.toLabel = (TextView) convertView.findViewById(R.id.to);
            listItemCache.durationView = (TextView) convertView.findViewById(R.id.duration);
            listItemCache.trainIdView = (TextView) convertView.findViewById(R.id.trainId);
            listItemCache.trainTypeView = (TextView) convertView.findViewById(R.id.trainType);
            convertView.setTag(listItemCache);
        }
        ListItemCache2 listItemCache = (ListItemCache2) convertView.getTag();
        TrainsInfoItem item = items.get(position);
        // A null item leaves a recycled row showing the previous item's text; only the header is
        // reset below.
        if (item != null) {
            listItemCache.trainIdView.setText(item.getId());
            listItemCache.trainTypeView.setText(item.getType());
            listItemCache.startLabel.setText(item.getStart());
            listItemCache.endLabel.setText(item.getEnd());
            listItemCache.fromLabel.setText(item.getFrom() + " " + item.getFromTime());
            listItemCache.toLabel.setText(item.getTo() + " " + item.getToTime());
            // Duration must be "H:MM"; "0:35" shows as "35分" and "2:05" as "2时5分". On a parse
            // error the view is left empty.
            try {
                String durationStr = item.getDuration();
                String[] segs = durationStr.split(":");
                int hour = Integer.parseInt(segs[0]);
                int min = Integer.parseInt(segs[1]);
                // The price is appended only when positive, with locale grouping and at most one
                // decimal; for example "2:05" with 123.5 gives "2时5分 ￥123.5+", and 80.0 gives
                // "￥80+".
                float lowestPrice = item.getLowestPrice();
                String durationDesc;
                if (hour == 0) {
                    durationDesc = min + "分";
                } else {
                    durationDesc = hour + "时" + min + "分";
                }
                if (lowestPrice > 0) {
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nf.setMinimumFractionDigits(0);
                    nf.setMaximumFractionDigits(1);
                    durationDesc = durationDesc + " ￥" + nf.format(lowestPrice) + "+";
                }
                listItemCache.durationView.setText(durationDesc);
            } catch (Exception e) {
                listItemCache.durationView.setText("");
            }

            // weightCount starts at 2, one per side line, and loses one for each side where the
            // trip begins or ends at the train's terminal.
            int marginDp = 2;
            int topMargin = UIUtils.dipToPx(context, marginDp);
            int weightCount = 2;

            // Both branches set visibility and margins explicitly, because a recycled row keeps
            // the previous item's values.
            if (item.getFrom().equals(item.getStart())) {
                listItemCache.leftLine.setVisibility(View.GONE);
                weightCount -= 1;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listItemCache.fromLabel.getLayoutParams();
                params.setMargins(0, topMargin, 0, 0);
                listItemCache.fromLabel.setLayoutParams(params);
            } else {
                listItemCache.leftLine.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listItemCache.fromLabel.getLayoutParams();
                // getMarginForName yields dp, converted here to pixels for setMargins.
                int leftMargin = getMarginForName(item.getFrom());
                leftMargin = UIUtils.dipToPx(context, leftMargin);
                params.setMargins(leftMargin, topMargin, 0, 0);
                listItemCache.fromLabel.setLayoutParams(params);
            }

            if (item.getTo().equals(item.getEnd())) {
                listItemCache.rightLine.setVisibility(View.GONE);
                weightCount -= 1;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listItemCache.toLabel.getLayoutParams();
                params.setMargins(0, topMargin, 0, 0);
                listItemCache.toLabel.setLayoutParams(params);
            } else {
                listItemCache.rightLine.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listItemCache.toLabel.getLayoutParams();
                int rightMargin = getMarginForName(item.getTo());
                rightMargin = UIUtils.dipToPx(context, rightMargin);
                params.setMargins(0, topMargin, rightMargin, 0);
                listItemCache.toLabel.setLayoutParams(params);
            }

            LinearLayout.LayoutParams centerLineParams = (LinearLayout.LayoutParams) listItemCache.centerLine.getLayoutParams();
            // With one side line hidden the center weight drops to 0.5; with both hidden
            // weightCount is 0 and the weight stays 1.0, the same as when both are shown.
            if ( weightCount == 1 ) {
                centerLineParams.weight = 0.5f;
            } else {
                centerLineParams.weight = 1.0f;
            }
        }

        // Inline header rule: labels [A, A, B] show A on row 0, nothing on row 1 and B on row 2.
        boolean displayTitle = false;
        // Returns the position itself, or -1 when no labels exist.
        int sectionIndex = toSectionIndex(position);
        boolean doubleCheck = (sectionIndex != -1);
        // This is the same holder as listItemCache.
        ListItemCache2 tag = (ListItemCache2) convertView.getTag();

        if (doubleCheck) {
            int labelCount = labels.size();
            // Guards positions beyond the label list, which can happen while labels are stale
            // relative to items.
            if ( labelCount < (sectionIndex + 1) ) {
                doubleCheck = false;
            }
            // A list with at most one item never shows an inline header.
            if ( labelCount <= 1 ) {
                doubleCheck = false;
            }
            if ( doubleCheck ) {
                String caption = getLabel(sectionIndex);
                displayTitle = true;
                if ( sectionIndex > 0 ) {
                    String lastLabel = labels.get(sectionIndex - 1);
                    if ( lastLabel.equals(caption) ) {
                        displayTitle = false;
                    }
                }
                if ( displayTitle ) {
                    tag.headerTextView.setText(caption);
                    tag.header.setVisibility(View.VISIBLE);
                } else {
                    tag.header.setVisibility(View.GONE);
                }
            } else {
                tag.header.setVisibility(View.GONE);
            }
        } else {
            tag.header.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returns a negative dp offset by name length: up to 3 characters gives -40, 4 gives -45, and
     * longer names give -50; callers convert it to pixels.
     */
    public static int getMarginForName(String name) {
        if (name.length() <= 3) {
            return -40;
        }
        if ( name.length() <= 4) {
            return -45;
        }
        return -50;
    }

    /**
     * Stored as the pinned header view's tag so its text view and original colors are captured
     * only once.
     */
    static final class PinnedHeaderCache {
        public TextView headerText;
        public Drawable background;
        public ColorStateList textColors;
    }

    /**
     * Row view holder filled on first inflation and reused on every later getView for that row.
     */
    static final class ListItemCache2 {
        public TextView trainIdView;
        public TextView trainTypeView;
        public TextView startLabel;
        public TextView endLabel;
        public TextView fromLabel;
        public TextView toLabel;
        public TextView durationView;
        public View centerLine;

        public View leftLine;
        public View rightLine;
        public View header;
        public TextView headerTextView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView gets its header reconfigured, and any exception from it is
        // swallowed so scrolling goes on.
        if (view instanceof PinnedHeaderListView) {
            try {
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Ids that are empty or the literal text "null" open nothing; otherwise the details screen
     * gets the date from the context plus the id and the whole item.
     */
    public final void openTrainDetails(int position) {
        TrainsInfoItem item = items.get(position);
        String trainId = item.getId();
        if ( TextUtils.isEmpty(trainId) || trainId.equals("null") ) {
            return;
        }

        Intent intent = new Intent(context, TrainDetailsView.class);
        Bundle bundle = new Bundle();

        TrainsInfoAdapterUsage trainsInfoAdapterUsage = (TrainsInfoAdapterUsage)context;
        String dateStr = trainsInfoAdapterUsage.getDate();
        bundle.putString("date", dateStr);
        bundle.putString("id", trainId);
        bundle.putSerializable("trainsItem", item);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Maps a group number to the index of the first item with that label; an out-of-range group
     * throws inside and returns -1.
     */
    private int findHeaderPosition(int itemPosition) {
        try {
            String uniqueLabel = uniqueLabels.get(itemPosition);
            return labels.indexOf(uniqueLabel);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Maps an item index to its group number, or -1 when the index is out of range.
     */
    private int findItemPosition(int headerPosition) {
        try {
            String label = labels.get(headerPosition);
            return uniqueLabels.indexOf(label);
        } catch (Exception e) {
        }
        return -1;
    }

    private int toSectionIndex(int sectionPosition) {
        if ( uniqueLabels.size() <= 0 ) {
            return -1;
        }
        return sectionPosition;
    }

    private String getLabel(int sectionPosition) {
        return labels.get(sectionPosition);
    }

    // 0 = header gone, 1 = header visible, 2 = header pushed up by the next group
    @Override
    public final int getPinnedHeaderState(int position) {
        position += defaultPosition;
        int sectionIndex = toSectionIndex(position);
        if ( sectionIndex < 0 ) {
            return 0;
        }

        // With fewer than two items the floating header stays hidden.
        if ( labels.size() <= 1 ) {
            return 0;
        }

        boolean displayTitle = false;
        // Trace with labels [A, A, B]: at position 1 the group is 0, group 1 starts at index 2,
        // and 1 equals 2 - 1, so the state is 2 (push up); at position 2, group 2 does not exist,
        // -1 comes back, and the state is 1.
        int nextItemHeaderPosition = findHeaderPosition(findItemPosition(sectionIndex) + 1);
        if (nextItemHeaderPosition != -1) {
            if (sectionIndex == nextItemHeaderPosition - 1) {
                displayTitle = true;
            }
        }
        return displayTitle ? 2 : 1;
    }

    @Override
    public final void configurePinnedHeader(View pinnedHeader, int position, int alpha) {
        position += defaultPosition;
        // The cache is created lazily on the first call for a given header view.
        PinnedHeaderCache cache = (PinnedHeaderCache) pinnedHeader.getTag();
        if (cache == null) {
            cache = new PinnedHeaderCache();
            cache.headerText = (TextView) pinnedHeader.findViewById(R.id.header_text);
            cache.textColors = cache.headerText.getTextColors();
            cache.background = pinnedHeader.getBackground();
            pinnedHeader.setTag(cache);
        }
        int count = labels.size();
        // A position beyond the labels leaves the previous title in place.
        if (count > position) {
            String title = labels.get(position);
            cache.headerText.setText(title);
        }

        // Full opacity restores the original color list with its per-state colors; otherwise only
        // the default color is faded by alpha.
        if (alpha == 255) {
            cache.headerText.setTextColor(cache.textColors);
        } else {
            final int textColor = cache.textColors.getDefaultColor();
            cache.headerText.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }
    }
}
