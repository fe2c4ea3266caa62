/*
 * Binds train search results to a pinned-header list and builds the section labels that group
 * them. The hosting Context must implement TrainsQueryProvider. refreshHeaders runs in the
 * constructor and on every notifyDataSetChanged; it reads the display mode and fills headerTexts
 * with one label per item (departure period, arrival period or train type) and distinctHeaders
 * with each label once, in first-seen order. getView draws each train row, shows an inline header
 * only where the label changes from the previous item, and shrinks a cover view away.
 * getHeaderState and configureHeader answer the PinnedHeaderListView, which onScroll asks to
 * reposition its pinned header.
 */
package com.calvinor.android.atrain.adapter;

import android.animation.ValueAnimator;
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
import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.atrain.utils.BlankChecks;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.TrainTypeUtils;
import com.calvinor.android.common.util.DisplayUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for TrainsInfoItem details.
 */
public final class TrainsInfoAdapter extends ArrayAdapter<TrainsInfoItem> implements
        PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

    public final int pinnedHeaderState = 0;
    /**
     * The list of TrainsInfoItems to display.
     */
    private List<TrainsInfoItem> items;
    /**
     * The Context in which this Adapter exists.
     */
    private Context context;
    
    /**
     * headerTexts is index-aligned with items after each refresh. distinctHeaders lists each label
     * once, in order of first appearance, so an index into it is a section number.
     */
    List<String> headerTexts;
    List<String> distinctHeaders;
    /**
     * Cached from the provider on each refresh. Modes 0, 1 and 2 choose the grouping, 3 leaves
     * both label lists empty, and any other value labels every item with an empty string.
     */
    int displayMode;

    int headerBackgroundColor;

    /**
     * Creates a new TrainsInfoAdapter.
     *
     * @param context The current context.
     * @param trainsInfoItems The objects to represent in the ListView.
     */
    public TrainsInfoAdapter(Context context, List<TrainsInfoItem> trainsInfoItems) {
        super(context, R.layout.trains_item_view, trainsInfoItems);
        this.items = trainsInfoItems;
        this.context = context;
        this.headerBackgroundColor = context.getResources().getColor(R.color.pinned_header_background);
        this.headerTexts = new ArrayList<String>();
        this.distinctHeaders = new ArrayList<String>();
        // Labels are built here so getView and the pinned header have them before any
        // notifyDataSetChanged. The cast throws ClassCastException unless the Context implements
        // TrainsQueryProvider.
        refreshHeaders();
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Labels are rebuilt before the superclass notifies observers, so the redraw sees labels
        // that match the current items.
        refreshHeaders();
        super.notifyDataSetChanged();
    }
    
    private void refreshHeaders() {
        // Both lists are cleared first so labels from an earlier item set or mode do not remain.
        headerTexts.clear();
        distinctHeaders.clear();
        displayMode = ((TrainsQueryProvider) context).getDisplayMode();
        // Display mode 3 shows no section headers
        if (displayMode != 3) {
            for (int i = 0; i < items.size(); i++) {
                TrainsInfoItem trainsInfoItem = items.get(i);
                String headerText = "";
                // For example, in mode 0 a departure time of "07:30" gets the fixed prefix plus
                // the "[06:00 - 12:00]" period label, and consecutive items in that period share
                // one header.
                if (displayMode == 0) {
                    headerText = "出发时间: " + getTimePeriodLabel(trainsInfoItem.getFromTime());
                }
                if (displayMode == 1) {
                    headerText = "到达时间: " + getTimePeriodLabel(trainsInfoItem.getToTime());
                }
                if (displayMode == 2) {
                    headerText = TrainTypeUtils.trainTypeLabel(trainsInfoItem.getId());
                }
                headerTexts.add(headerText);
                // Keeps distinctHeaders free of duplicates and ordered by first occurrence.
                if (!distinctHeaders.contains(headerText)) {
                    distinctHeaders.add(headerText);
                }
            }
        }
    }
    
    /**
     * Buckets a time string by the integer before its first ':' into four six-hour periods. For
     * example, "18:05" gives hour 18 and the "[18:00 - 24:00]" bucket, and "5:40" gives 5 and the
     * "[00:00 - 06:00]" bucket. Blank input, or a first part that will not parse as an int,
     * returns "Unknown".
     */
    private static String getTimePeriodLabel(final String timeString) {
        if (BlankChecks.isBlank(timeString)) {
            return "Unknown";
        }
        String label = "Unknown";
        try {
            String[] parts = timeString.split(":");
            String firstPart = parts[0];
            // "08" becomes "8", and "00" becomes "0", which still parses.
            if (firstPart.startsWith("0")) {
                // Remove leading zero
                firstPart = firstPart.substring(1);
            }
            int hour = Integer.parseInt(firstPart);
            if (hour < 6) label = "午夜 [00:00 - 06:00]";
            else if (hour < 12) label = "上午 [06:00 - 12:00]";
            else if (hour < 18) label = "下午 [12:00 - 18:00]";
            else label = "晚上 [18:00 - 24:00]";
        } catch (Exception e) {}
        return label;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View v = convertView;
        
        // The holder caches the child views once per inflated row through setTag, so recycled rows
        // skip the findViewById lookups.
        TrainViewHolder holder;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.trains_item_view_new, null);
            
            holder = new TrainViewHolder();
            holder.center = v.findViewById(R.id.center);
            holder.leftLine = v.findViewById(R.id.left);
            holder.rightLine = v.findViewById(R.id.right);
            holder.header = v.findViewById(R.id.header);
            holder.headerText = (TextView)v.findViewById(R.id.header_text);
            holder.startView = (TextView)v.findViewById(R.id.start);
            holder.endView = (TextView)v.findViewById(R.id.end);
            holder.fromView = (TextView)v.findViewById(R.id.from);
            holder.toView = (TextView)v.findViewById(R.id.to);
            holder.durationView = (TextView)v.findViewById(R.id.duration);
            holder.trainIdView = (TextView)v.findViewById(R.id.trainId);
            holder.trainTypeView = (TextView)v.findViewById(R.id.trainType);
            v.setTag(holder);
        }

        // Read back for both new and recycled rows, since every row inflated here carries a holder
        // tag.
        holder = (TrainViewHolder)v.getTag();
        
        final TrainsInfoItem i = items.get(position);
        if (i != null) {
            holder.trainIdView.setText(i.getId());
            holder.trainTypeView.setText(i.getType());
            holder.startView.setText(i.getStart());
            holder.endView.setText(i.getEnd());
            holder.fromView.setText(i.getFrom() + " " + i.getFromTime());
            holder.toView.setText(i.getTo() + " " + i.getToTime());
            // The duration must be "H:mm"; if it is malformed, the duration view is left empty.
            try {
                String [] timeParts = i.getDuration().split(":");
                int hours = Integer.parseInt(timeParts[0]);
                int mins = Integer.parseInt(timeParts[1]);
                // Example: duration "2:05" with lowest price 120.0 gives "2时5分 ￥120+"; minutes are
                // not zero-padded, and the formatter drops the ".0". With "0:40" and price 0, only
                // "40分" is shown, because a price of 0 or less omits the price part.
                float price = i.getLowestPrice();
                String timeStr = "";
                if (hours == 0) {
                    timeStr = mins + "分";
                } else {
                    timeStr = hours + "时" + mins + "分";
                }
                if (price > 0) {
                    NumberFormat formatter = java.text.NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(1);
                    timeStr += " ￥" + formatter.format(price) + "+";
                }
                holder.durationView.setText(timeStr);
            } catch (Exception e) {
                holder.durationView.setText("");
            }

            // 2dp converted to pixels, used as the top margin of both station labels.
            int dp2 = DisplayUtils.dpToPx(context, 2);

            // Counts how many ends of the journey coincide with the train's own terminus: getFrom
            // equal to getStart, and getTo equal to getEnd. Each match hides the connecting line
            // on that side and clears that label's side margin.
            int cases = 0;
            if (i.getFrom().equals(i.getStart())) {
                holder.leftLine.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.fromView.getLayoutParams();
                params.setMargins(0, dp2, 0, 0);
                holder.fromView.setLayoutParams(params);
                cases++;
            } else {
                holder.leftLine.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.fromView.getLayoutParams();
                // Otherwise the label gets a negative left margin from getLabelIndent, based on
                // the length of the getFrom string.
                params.setMargins(DisplayUtils.dpToPx(context, getLabelIndent(i.getFrom())), dp2, 0, 0);
                holder.fromView.setLayoutParams(params);
            }

            if (i.getTo().equals(i.getEnd())) {
                holder.rightLine.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.toView.getLayoutParams();
                params.setMargins(0, dp2, 0, 0);
                holder.toView.setLayoutParams(params);
                cases++;
            } else {
                holder.rightLine.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.toView.getLayoutParams();
                // The same negative indent is applied as a right margin, sized from the getTo
                // string.
                params.setMargins(0, dp2, DisplayUtils.dpToPx(context, getLabelIndent(i.getTo())), 0);
                holder.toView.setLayoutParams(params);
            }
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.center.getLayoutParams();
            // With exactly one matching end the center gets weight 0.5; with zero or two matches
            // it gets 1.0.
            if (cases == 1) {
                params.weight = 0.5f;
            } else {
                params.weight = 1.0f;
            }
            final View cover = v.findViewById(R.id.cover);
            // Only a still-visible cover is animated. Once its width reaches 0 it becomes
            // INVISIBLE, so a recycled row does not replay the animation.
            if (cover != null && cover.getVisibility() == View.VISIBLE) {
                // Posting defers the work past the delay, so cover.getWidth() reads the laid-out
                // width. The width is then animated from that value down to 0 over 700 ms for
                // positions 0 to 9.
                cover.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        ValueAnimator animator = ValueAnimator.ofInt(cover.getWidth(), 0);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int n = (Integer) valueAnimator.getAnimatedValue();
                                ViewGroup.LayoutParams coverParams = cover.getLayoutParams();
                                coverParams.width = n;
                                cover.setLayoutParams(coverParams);
                                if (n == 0) {
                                    cover.setVisibility(View.INVISIBLE);
                                }
                            }

                        });
                        animator.setDuration((position >= 10 ? 0 : 700));
                        animator.start();
                    }
                }, (position >= 10 ? 0 : Math.min(6 * 35, position * 30)));
            }

        }
        
        // This is -1 when there are no sections (mode 3 or an empty list), which suppresses the
        // inline header.
        int headerPosition = getAdjustedPosition(position);
        
        final TrainViewHolder viewHolder = (TrainViewHolder)v.getTag();
        final int numHeaders = headerTexts.size();
        boolean showHeaders = headerPosition != -1;
        // An inline header needs more than one item label, and the item's label must differ from
        // the previous item's. For example, labels [A, A, B] show a header at positions 0 and 2
        // only.
        if (showHeaders && numHeaders >= headerPosition+1 && numHeaders > 1) {
            String headerText = headerTexts.get(headerPosition);
            boolean headerChanged = true;
            if (headerPosition > 0 && headerTexts.get(headerPosition-1).equals(headerText)) {
                headerChanged = false;
            }
            if (headerChanged) {
                viewHolder.headerText.setText(headerText);
                viewHolder.header.setVisibility(View.VISIBLE);
            } else {
                viewHolder.header.setVisibility(View.GONE);
            }
        } else {
            viewHolder.header.setVisibility(View.GONE);
        }
        
        return v;

    }
    
    /**
     * Returns a negative dp indent by string length: up to 3 characters gives -40, 4 gives -45,
     * and longer gives -50.
     */
    public static int getLabelIndent(final String timeStr) {
        if (timeStr.length() <= 3) return -40;
        return (timeStr.length() <= 4 ? -45 : -50);
    }


    /**
     * Opens the details screen for the train at the given position.
     *
     * @param position The position of the clicked object in the list.
     */
    public final void openTrainDetails(final int position) {
        // An empty id or the literal text "null" opens nothing. The extras carry the provider's
        // date, the id and the whole item, so the item must be Serializable.
        final TrainsInfoItem i = items.get(position);
        final String id = i.getId();
        if (!TextUtils.isEmpty(id) && !id.equals("null")) {
            Intent intent = new Intent(context, TrainDetailsActivity.class);
            Bundle extras = new Bundle();
            extras.putString("date", ((TrainsQueryProvider)context).getDate());
            extras.putString("id", id);
            extras.putSerializable("trainsItem", i);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }
    
    /**
     * Maps a section index to the index of the first item with that label. An index outside
     * distinctHeaders is caught and yields -1.
     */
    private int getPositionForSection(int sectionIndex) {
        try {
            String headerKey = distinctHeaders.get(sectionIndex);
            int headerPos = headerTexts.indexOf(headerKey);
            return headerPos;
        } catch (Exception e) {}
        return -1;
    }
    
    /**
     * Maps an item index to its section number, or -1 if the index lies beyond headerTexts.
     */
    private int getSectionForPosition(int adjustedPosition) {
        try {
            String key = headerTexts.get(adjustedPosition);
            int sectionIndex = distinctHeaders.indexOf(key);
            return sectionIndex;
        } catch (Exception e) {}
        return -1;
    }
    
    /**
     * Returns the position unchanged unless there are no sections, in which case it returns -1.
     */
    private int getAdjustedPosition(final int position) {
        return (distinctHeaders.size() <= 0 ? -1 : position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
        final int totalItemCount) {
        // Only a PinnedHeaderListView is asked to reposition its header, and any exception it
        // throws is ignored.
        if (view instanceof PinnedHeaderListView) {
            try {
                ((PinnedHeaderListView) view).configurePinnedHeader(firstVisibleItem);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getHeaderState(final int position) {
        // 0: no header, 1: header shown, 2: header pushed up by the next section
        int adjustedPosition = 0;
        // Example: with labels [A, A, B], position 1 sits just before section B's first item at 2,
        // so it returns 2. Positions 0 and 2 return 1; for 2, the following section lookup fails
        // and gives -1.
        adjustedPosition += getAdjustedPosition(position);
        if (adjustedPosition < 0) {
            return 0;
        }

        // A list of zero or one item never pins a header.
        if (headerTexts.size() <= 1) {
            return 0;
        }
        int section = getSectionForPosition(adjustedPosition);

        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && adjustedPosition == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void configureHeader(View header, final int p, final int alpha) {
        
        // p is the position whose label the pinned header shows. An alpha below 255 fades the text
        // while the next section pushes the header up.
        int position = 0;
        position += p;

        // The holder is made once per header view and keeps the original ColorStateList. Each fade
        // therefore starts from the original colour rather than one already faded.
        HeaderViewHolder holder = (HeaderViewHolder)header.getTag();
        if (holder == null) {
            holder = new HeaderViewHolder();
            holder.textView = (TextView) header.findViewById(R.id.header_text);
            holder.textColors = holder.textView.getTextColors();
            holder.background = header.getBackground();
            header.setTag(holder);
        }

        // A position past the end leaves the previous text in place.
        if (headerTexts.size() > position) {
            String headerText = headerTexts.get(position);
            holder.textView.setText(headerText);
        }

        if (alpha == 255) {
            holder.textView.setTextColor(holder.textColors);
        } else {
            // Only the default colour of the state list is faded. For example, alpha 128 on opaque
            // black gives half-transparent black.
            int r = holder.textColors.getDefaultColor();
            int a = alpha;
            holder.textView.setTextColor(Color.argb(a, Color.red(r), Color.green(r), Color.blue(r)));
        } 

    }

    /**
     * Per-header-view cache of the label view and the original text colours and background.
     */
    static final class HeaderViewHolder {

        public TextView textView;
        public ColorStateList textColors;
        public Drawable background;

    }

    /**
     * Per-row cache of the child views looked up when a row is first inflated.
     */
    static final class TrainViewHolder {
        
        public View header;
        public TextView headerText;
        public View leftLine;
        public View rightLine;
        public View center;
        public TextView fromView;
        public TextView toView;
        public TextView startView;
        public TextView endView;
        public TextView durationView;
        public TextView trainIdView;
        public TextView trainTypeView;
        
    }
}
