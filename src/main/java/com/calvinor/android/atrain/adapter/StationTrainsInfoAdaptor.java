/*
 * Renders each station train entry as a row, with its id in the first text view and its from - to
 * route in the second.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.StationTrainsInfoItem;

import java.util.List;

public class StationTrainsInfoAdaptor extends ArrayAdapter<StationTrainsInfoItem> {

	private List<StationTrainsInfoItem> items;
	private Context context;

	public StationTrainsInfoAdaptor(Context context, List<StationTrainsInfoItem> items) {
		super(context, R.layout.station_trains_item_view, items);
		this.items = items;
		this.context = context;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// convertView is reused when given; otherwise a new row is inflated with no parent.
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.station_trains_item_view, null);
		}

		// A null item skips the text updates, and the inflated or recycled view is returned as it
		// is.
		StationTrainsInfoItem item = items.get(pos);
		if (item != null) {
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView text2 = (TextView) view.findViewById(R.id.text2);
			
			text1.setText(item.getId());
			text2.setText(item.getFrom() + " - " + item.getTo());
		}

		return view;
	}
}
