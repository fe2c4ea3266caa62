/*
 * Shows train ticket search results with in-row section headers and a pinned header, grouping rows
 * by the mode read from the hosting TicketsView. rebuildHeaders fills groupHeaders with one label
 * per ticket and distinctHeaders with each label once, in first-seen order. It runs in the
 * constructor and on each notifyDataSetChanged, so both lists follow the data. getView binds a
 * row, opens the detail footer for the selected position and shows a header where a label differs
 * from the previous row's. The pinned-header methods read the same two lists.
 */
package com.calvinor.android.atrain.adapter;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.TicketsView;
import com.calvinor.android.atrain.TrainDetailsView;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.utils.CommonUtils;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.StringUtils;
import com.calvinor.android.atrain.utils.TrainType;

import java.util.ArrayList;
import java.util.List;

public class TicketsInfoAdaptor extends ArrayAdapter<TicketsInfoItem> implements AbsListView.OnScrollListener,
	 PinnedHeaderListView.PinnedHeaderAdapter {

	private List<TicketsInfoItem> ticketItems;

	/**
	 * One label per ticket, indexed like ticketItems; left empty when groupMode is 4.
	 */
	List<String> groupHeaders;
	/**
	 * Each label once, in first-seen order; an index into this list is a group index for the
	 * pinned header.
	 */
	List<String> distinctHeaders;

	int headerBackgroundColor;

	/**
	 * Offset between adapter positions and label indexes; at 0 they are the same number.
	 */
	public final int basePosition = 0;

	Context context;
	String queryDate;
	int groupMode;
    public int selectedPosition = -1; // no position selected
	
	public TicketsInfoAdaptor(Context context, List<TicketsInfoItem> datas) {
		super(context, R.layout.tickets_item_view, datas);
        this.ticketItems = datas;
        this.context = context;
		this.headerBackgroundColor = context.getResources().getColor(R.color.pinned_header_background);
		
		this.groupHeaders = new ArrayList<String>();
		this.distinctHeaders = new ArrayList<String>();
  
		// The label lists must exist before this call, and context must be a TicketsView because
		// rebuildHeaders casts it.
		rebuildHeaders();
	}
	
	@Override
	public void notifyDataSetChanged() {
        if (context instanceof TicketsView) {
            TicketsView.onTicketsChanged();
        }
		// Labels are rebuilt before super notifies the list, so the redraw reads labels that match
		// the new data.
		rebuildHeaders();
		super.notifyDataSetChanged();
	}

	private void rebuildHeaders() {
		groupHeaders.clear();
		distinctHeaders.clear();
		
		// Any Context other than a TicketsView throws ClassCastException here.
		TicketsView ticketsView = (TicketsView)context;
		groupMode = ticketsView.getGroupMode();
		// Mode 4 leaves both lists empty, which turns off row headers and the pinned header; modes
		// 0 to 3 each pick one label, and any other mode gives every row the empty label.
		if (groupMode != 4) {
			for (int i = 0; i < ticketItems.size(); ++i) {
				TicketsInfoItem item = ticketItems.get(i);

				String tmp = "";

				if (groupMode == 0) {
					// Mode 0 buckets by departure hour, mode 1 by arrival hour, using
					// formatTimePeriod.
					tmp = "出发时间: " + formatTimePeriod(item.getFromTime());
				}

				if (groupMode == 1) {
					tmp = "到达时间: " + formatTimePeriod(item.getToTime());
				}

				if (groupMode == 2) {
					tmp = TrainType.getTrainTypeLabel(item.getId());
				}

				if (groupMode == 3) {
		        	// Mode 3 reduces each ticket to one of two labels, "有余票" or "无票".
		        	int totalSit = item.getTotalSit();
		        	int totalSleep = item.getTotalSleep();
		        	// Counted as available when seats or sleepers are above zero, or when standing
		        	// is set to anything other than 无.
		        	boolean ticketAvail = (totalSit > 0 || totalSleep > 0) ? true : false;
		        	if (ticketAvail) {
		        		tmp = "有余票";
		        	} else {
		        		String stand = item.getStand();
		        		if (stand != null && !stand.equals("无")) {
		        			tmp = "有余票";
		        		} else {
		        			tmp = "无票";
		        		}
		        	}
				}

				groupHeaders.add(tmp);

				// Keeping first-seen order makes group 0 the label of the first ticket.
				if (!distinctHeaders.contains(tmp)) {
					distinctHeaders.add(tmp);
				}
			}
		}
	}

	/**
	 * Turns a clock time into one of four six-hour buckets; for example "08:30" gives hour 8,
	 * which falls in the 06:00 to 12:00 bucket.
	 */
	private static String formatTimePeriod(String time) {
		String ret = "Unknown";

		// A null or blank time stays "Unknown".
		if (StringUtils.isBlank(time)) {
			return ret;
		}

		try {
			String hourStr = time.split(":")[0];
			// The leading zero is stripped before parsing, so "08" becomes "8" and "00" becomes
			// "0".
			hourStr = hourStr.startsWith("0") ? hourStr.substring(1) : hourStr;
			// A non-numeric hour makes parseInt throw, and the catch below keeps "Unknown".
			int hour = Integer.parseInt(hourStr);
			if (hour < 6) {
				ret = "午夜 [00:00 - 06:00]";
			} else if (hour < 12) {
				ret = "上午 [06:00 - 12:00]";
			} else if (hour < 18) {
				ret = "下午 [12:00 - 18:00]";
			} else {
				ret = "晚上 [18:00 - 24:00]";
			}
		} catch (Exception e) {

		}

		return ret;
	}

	@Override
	public void clear() {
		// Reset so an old index does not open a footer in the refilled list.
		selectedPosition = -1;
		super.clear();
	}

	public final void toggleSelection(int position) {

		// Tapping the open row again closes it: toggling 3 and then 3 again leaves -1.
		if (selectedPosition != position) {
			selectedPosition = position;
		} else {
			selectedPosition = -1;
		}
		// Redraws so the footer moves; this also rebuilds the labels.
		notifyDataSetChanged();
	}
	
    /**
     * Row view holder kept as the row's tag, so recycled rows skip the findViewById lookups.
     */
    static final class ListItemCache {

    	public View header;

        public TextView headerText;

        public TextView hardSit;

        public TextView softSit;

        public TextView hardSleep;

        public TextView softSleep;

        public TextView adv;

        public TextView firstClassSit;

        public TextView secondClassSit;

        public TextView specialSit;

        public TextView trainId;

        public TextView trainInfo;

        public TextView trainSubInfo;

        public TextView standTotal;

        public TextView sitTotal;

        public TextView sleepTotal;

        public TextView stand;

        public TextView commercialSit;

        public TextView tourSit;

        public TextView firstClassBaoSit;

        public View gtRow;
        
        public View detailInfo;
        
        public Button detailInfoButton;

        public Button buyButton;
    }

    /**
     * Pinned-header holder; it keeps the title's original colors so an alpha fade can be undone
     * later.
     */
    static final class PinnedHeaderCache {

        public TextView titleView;

        public ColorStateList textColors;

        public Drawable background;
    }

    /**
     * A seat value counts as absent when it is null, empty or starts with "-", such as "--".
     */
    private static boolean isPresent(String str) {
    	if (str == null || str.length() == 0 || str.startsWith("-")) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Populate new items in the list.
     */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.tickets_item_view, null);
            // Only a newly inflated row builds a holder; a recycled row already carries one in its
            // tag.
            ListItemCache listItemCache = new ListItemCache();
            
            listItemCache.header = view.findViewById(R.id.header);
            listItemCache.headerText = (TextView) view.findViewById(R.id.header_text);
            listItemCache.trainId = (TextView)view.findViewById(R.id.trainID);
            listItemCache.trainInfo = (TextView)view.findViewById(R.id.trainInfo);
            listItemCache.trainSubInfo = (TextView)view.findViewById(R.id.trainSubInfo);
            listItemCache.standTotal = (TextView)view.findViewById(R.id.trainStandTotal);
            listItemCache.sitTotal = (TextView)view.findViewById(R.id.trainSitTotal);
            listItemCache.sleepTotal = (TextView)view.findViewById(R.id.trainSleepTotal);
            listItemCache.hardSit = (TextView) view.findViewById(R.id.hardsit);
            listItemCache.softSit = (TextView) view.findViewById(R.id.softsit);
            listItemCache.firstClassSit = (TextView) view.findViewById(R.id.firstclasssit);
            listItemCache.secondClassSit = (TextView) view.findViewById(R.id.secondclasssit);
            listItemCache.hardSleep = (TextView) view.findViewById(R.id.hardsleep);
            listItemCache.softSleep = (TextView) view.findViewById(R.id.softsleep);
            listItemCache.adv = (TextView) view.findViewById(R.id.adv);
            listItemCache.stand = (TextView) view.findViewById(R.id.stand);
            listItemCache.specialSit = (TextView) view.findViewById(R.id.specialsit);
            listItemCache.commercialSit = (TextView)view.findViewById(R.id.commercialsit);
            listItemCache.tourSit = (TextView)view.findViewById(R.id.toursit);
            listItemCache.firstClassBaoSit = (TextView)view.findViewById(R.id.firstclassbaosit);
            listItemCache.gtRow = (View)view.findViewById(R.id.gtrow);
            listItemCache.detailInfoButton = (Button)view.findViewById(R.id.detailInfoButton);
            listItemCache.detailInfo = (View)view.findViewById(R.id.detailInfo);
            listItemCache.buyButton = (Button)view.findViewById(R.id.buyButton);
            view.setTag(listItemCache);
        }
        TicketsInfoItem item = ticketItems.get(position);
        ListItemCache listItemCache = (ListItemCache) view.getTag();
        
        if (item != null) {
        	   ((Activity)context).getApplication();
        	   final String id = item.getId();
        	   String from = item.getFrom();
        	   String to = item.getTo();
        	   String totalSit = item.getTotalSitString();
        	   String totalSleep = item.getTotalSleepString();
        	   String stand = item.getStand();
        	   String standStr = "";
        	   // "无" shows as "0" and "有" is kept; anything else is parsed as an int with 0 on
        	   // failure, so "12" shows "12" and null shows "0".
        	   if (stand != null && stand.equals("无")) {
        		   standStr = "0";
        	   } else  if (stand != null && stand.equals("有")) {
        		   standStr = "有";
        	   } else {
        		   int standint = CommonUtils.parseIntOrZero(stand);
        		   standStr = String.valueOf(standint);
        	   }
        	   
        	   // deal with g row
        	   String commerSit = item.getCommercialSit();
        	   String tourSit = item.getTourSit();
        	   String firstBaoSit = item.getFirstClassBaoSit();
        	   // The third seat row is hidden only when all three of its values are absent.
        	   if (!isPresent(commerSit) && !isPresent(tourSit) && !isPresent(firstBaoSit)) {
        		   listItemCache.gtRow.setVisibility(View.GONE);
        	   } else { 
        		   listItemCache.gtRow.setVisibility(View.VISIBLE);
        	   }
        	   
        	   // set those fields
        	   listItemCache.commercialSit.setText(commerSit);
        	   listItemCache.tourSit.setText(tourSit);
        	   listItemCache.firstClassBaoSit.setText(firstBaoSit);
        	   
        	   // The listener is set again on each bind, so a recycled button captures this row's
        	   // id.
        	   listItemCache.detailInfoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Details open only for a non-empty id not ending in "null"; queryDate is read
					// at click time, so the "date" extra is null unless setQueryDate ran first.
					if (!TextUtils.isEmpty(id) && !id.endsWith("null")) {
						Intent tdIntent = new Intent(context, TrainDetailsView.class);
						Bundle bundle = new Bundle();
						bundle.putString("date", queryDate); 
						bundle.putString("id", id);
						tdIntent.putExtras(bundle);
						context.startActivity(tdIntent);
					} 
				}
        	   });
        	   
        	   String bookInfo = item.getBookInfo();
        	   // The buy button shows only when the item has booking info.
        	   if (TextUtils.isEmpty(bookInfo)) {
        		   listItemCache.buyButton.setVisibility(View.GONE);
        	   } else {
        		   listItemCache.buyButton.setVisibility(View.VISIBLE);
        	   }
        	   listItemCache.hardSit.setText(item.getHardSit());
               listItemCache.softSit.setText(item.getSoftSit());
               listItemCache.firstClassSit.setText(item.getFirstClassSit());
               listItemCache.secondClassSit.setText(item.getSecondClassSit());
               listItemCache.hardSleep.setText(item.getHardSleep());
               listItemCache.softSleep.setText(item.getSoftSleep());
               listItemCache.adv.setText(item.getAdv());
               listItemCache.specialSit.setText(item.getSpecialSit());
               listItemCache.stand.setText(stand);
               listItemCache.standTotal.setText(standStr);
               listItemCache.sitTotal.setText(totalSit);
               listItemCache.sleepTotal.setText(totalSleep);
               listItemCache.trainId.setText(id);
               listItemCache.trainInfo.setText(from + ", " + item.getFromTime()
                       + "  -  " + to + ", " + item.getToTime());
               listItemCache.trainSubInfo.setText(TrainType.getTrainTypeName(item.getId())
                       + ", " + " 时长: " + item.getDuration());
               
               // Both branches set visibility because a recycled row keeps its last state.
               if (this.selectedPosition == position) {
                   // if the item is selected, show the footer
            	   listItemCache.detailInfo.setVisibility(View.VISIBLE);
               } else {
                   listItemCache.detailInfo.setVisibility(View.GONE);
               }
        }
        

        // Section is -1 when there are no labels (mode 4), which skips the header block.
        int section = getValidPosition(position);
        
        ListItemCache lItemCache = (ListItemCache) view.getTag();
        
        int totalCount = groupHeaders.size();
        boolean validSectionGrouping = (section == -1) ? false : true;

        // A header needs a label at this position and more than one row; for labels [上午, 上午, 下午],
        // headers show at positions 0 and 2 only.
        if (validSectionGrouping && totalCount >= (section + 1) && totalCount > 1) {

            boolean headerChanged = false;

            String headerCurrent = groupHeaders.get(section);
            String headerPrev;
            if (section > 0) {
                headerPrev = groupHeaders.get(section - 1);
                headerChanged = !headerPrev.equals(headerCurrent);
            } else {
                headerChanged = true;
            }



            if (headerChanged) {

                lItemCache.headerText.setText(headerCurrent);
                lItemCache.header.setVisibility(View.VISIBLE);

            } else {
                lItemCache.header.setVisibility(View.GONE);
            }

        } else {
            lItemCache.header.setVisibility(View.GONE);
        }
        
        return view;
	}

	/**
	 * Maps a group index to the position of the first row that carries that label; an out-of-range
	 * index is caught and gives -1.
	 */
	private int getHeaderPosition(int distinctIndex) {
		int ret = -1;
		try {
			String item = distinctHeaders.get(distinctIndex);
			ret = groupHeaders.indexOf(item);
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Maps a row position to its group index, or -1 when the position has no label.
	 */
	private int getGroupIndex(int position) {
		int ret = -1;

		try {
			String item = groupHeaders.get(position);
			ret = distinctHeaders.indexOf(item);
		} catch (Exception e) {

		}

		return ret;
	}

	private int getValidPosition(int position) {
		// Returns -1 when there are no labels at all.
		return (distinctHeaders.size() <= 0) ? -1 : position - basePosition;
	}




    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Passes the first visible row to the list so it can place the pinned header; any failure
        // there is ignored.
        if (view instanceof PinnedHeaderListView) {
            try {
				((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
			} catch (Exception e) {
			}
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

	// Returns 0 when the pinned header is hidden, 1 when visible, 2 when pushed up.
	@Override
	public final int getPinnedHeaderState(int position) {

		position += basePosition;
		int section = getValidPosition(position);
		int ret = 0;
		
		// State 2 marks the last row before the next group starts: for labels [A, A, B], position
		// 1 is in group 0 and B first appears at 2, and 2 - 1 = 1, so the state is 2. In the last
		// group getHeaderPosition returns -1, so the state stays 1.
		if (section >= 0 && groupHeaders.size() > 1) {
			int groupIndex = getGroupIndex(section);

			int nextSectionPosition = getHeaderPosition(groupIndex + 1);
			// The pre-decrement turns the next group's first position into this group's last
			// position.
			if (nextSectionPosition != -1 && section == --nextSectionPosition) {
				ret = 2;
			} else {
				ret = 1;
			}

		}
		return ret;
	}

	@Override
	public final void configurePinnedHeader(View pinnedHeaderView, int position, int alpha) {

		position += basePosition;

		String itemText = "";
		

		PinnedHeaderCache pItemCache = (PinnedHeaderCache) pinnedHeaderView
				.getTag();
		// The holder is built once per pinned-header view, saving the original colors before any
		// alpha tint is applied.
		if (pItemCache == null) {
			pItemCache = new PinnedHeaderCache();
			pItemCache.titleView = (TextView) pinnedHeaderView
					.findViewById(R.id.header_text);
			pItemCache.textColors = pItemCache.titleView.getTextColors();
			pItemCache.background = pinnedHeaderView.getBackground();

			pinnedHeaderView.setTag(pItemCache);
		}

		// A position beyond the labels keeps the previous title text.
		if (groupHeaders.size() > position) {
			itemText = groupHeaders.get(position);
			pItemCache.titleView.setText(itemText);
		}
		
		if (alpha == 255) {
			// Opaque: use the original text color
            pItemCache.titleView.setTextColor(pItemCache.textColors);
		} else {
		    // The default color keeps its RGB and takes the given alpha; for example alpha 128 on
		    // 0xFF333333 gives argb(128, 0x33, 0x33, 0x33).
		    int textColor = pItemCache.textColors.getDefaultColor();
            pItemCache.titleView.setTextColor(Color.argb(alpha, Color.red(textColor), Color
                    .green(textColor), Color.blue(textColor)));
		}
	}

	/**
	 * Sent as the "date" extra when a row's detail button is clicked.
	 */
	public final void setQueryDate(String queryDate) {
		this.queryDate = queryDate;
	}

}
