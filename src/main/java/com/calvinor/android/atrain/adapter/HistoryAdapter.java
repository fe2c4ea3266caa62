/*
 * Lists search history entries, keeping only those whose type is in an optional set of allowed
 * type codes, and renders each one as a description plus a category tag chosen by its type. The
 * constructor builds the filtered list once. getCount, getItem and getView all index that filtered
 * list rather than the list given to the superclass.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.SearchHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter {

	private Context context;
	private List<SearchHistory> histories;
	/**
	 * Allowed type codes; null allows every type.
	 */
	private Integer[] filterTypes;
	

	@Override
	public Object getItem(int position) {
		return getHistory(position);
	}

	/**
	 * Builds a new list holding only the allowed entries, so removing or adding entries in the
	 * caller's list later does not change what this adapter shows.
	 */
	public HistoryAdapter(Context context, ArrayList<SearchHistory> histories, Integer[] filterTypes) {
		super(context, 0, histories);
		this.context = context;
		this.filterTypes = filterTypes;
		this.histories = new ArrayList<SearchHistory>();
		for(SearchHistory history: histories) {
			if (isTypeAllowed(history.getType())) {
				this.histories.add(history);
			}
		}
	}

	@Override
	public int getCount() {
		return histories.size();
	}
	
	public final SearchHistory getHistory(int pos) {
		return histories.get(pos);
	}
	
	private boolean isTypeAllowed(int type) {
		if (filterTypes == null) {
			return true;
		}
		// With filterTypes {0, 1}, a type of 4 gives false.
		List<Integer> list = Arrays.asList(filterTypes);
		return list.contains(type);
	}

	@Override
	public boolean isEnabled(int position) {
		// Uses the same rule as the constructor's filter, and getView applies the result to both
		// text views.
		return isTypeAllowed(histories.get(position).getType());
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
	
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.history_list_item, null);
		}

		
		SearchHistory history = histories.get(pos);
		if (history != null) {
			TextView contentView = (TextView) view.findViewById(R.id.title);
			TextView searchType = (TextView) view.findViewById(R.id.tag);
			String content = "";
			String type = "";
			// Codes 0, 2 and 4 show from - to; 3 adds the middle stop; 1 and 5 show the id; 6
			// shows the route with the id in parentheses; 7 shows only from; 8 shows id, a
			// direction word and from. Any other code leaves both texts empty.
			switch(history.getType()) {
			case 0:
				content = history.getFrom() + " - " + history.getTo();
				type = "时刻";
				break;
			case 1:
				content = history.getId();
				type = "时刻";
				break;
			case 2:
				content = history.getFrom() + " - " + history.getTo();
				type = "中转";
				break;
			case 3:
				content = history.getFrom() + " - " + history.getMiddle() + " - " + history.getTo();
				type = "中转";
				break;
			case 4:
				content = history.getFrom() + " - " + history.getTo();
				type = "余票";
				break;
			case 5:
				content = history.getId();
				type = "余票";
				break;
			case 6:
				content = history.getFrom() + " - " + history.getTo() + " (" + history.getId() + ")";
				type = "余票";
				break;
			case 7:
				content = history.getFrom();
				type = "车站";
				break;
			case 8:
				String extra = "";
				// An extra of 0 selects the first word, and any other value selects the second.
				if (history.getExtra() == 0) {
					extra = "到达";
				} else {
					extra = "出发";
				}
				content = history.getId() + " " + extra + " " + history.getFrom();
				type = "晚点";
				break;
			}
			contentView.setText(content);
			searchType.setText(type);
			boolean enableFlag = isEnabled(pos);
			contentView.setEnabled(enableFlag);
			searchType.setEnabled(enableFlag ? true : false);
		}

		return view;
	}
}
