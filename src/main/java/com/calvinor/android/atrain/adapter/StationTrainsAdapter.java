/*
 * Lists the trains that serve a station, one recycled row per train, with its id on the first line
 * and "from - to" on the second. A null item leaves the row unchanged.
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

public final class StationTrainsAdapter extends ArrayAdapter<StationTrainsInfoItem> {

    private List<StationTrainsInfoItem> items;
    private Context context;

    public StationTrainsAdapter(final Context context, final List<StationTrainsInfoItem> items) {
        super(context, R.layout.station_trains_item_view, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.station_trains_item_view, null);

        }

        final StationTrainsInfoItem item = items.get(position);
        if (item != null) {

            final TextView text1 = (TextView) row.findViewById(R.id.text1);
            final TextView text2 = (TextView) row.findViewById(R.id.text2);

            text1.setText(item.getId());

            // The route text joins the two stations with " - ": from A to B gives "A - B". A null
            // end shows as "null" through string concatenation.
            text2.setText(item.getFrom() + " - " + item.getTo());
        }
        return row;
    }

}
