/*
 * Lists the intermediate stations of a route, each row showing a 1-based stop number, the station
 * name and an optional stop description. Rows are recycled, so every bound row sets the
 * description's visibility explicitly.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.MiddleStation;
import com.calvinor.android.atrain.utils.SafeStrings;

import java.util.List;

public final class MiddleStationAdapter extends ArrayAdapter<MiddleStation> {

    private List<MiddleStation> stations;
    private Context context;

    public MiddleStationAdapter(final Context context, final List<MiddleStation> stations) {
        super(context, R.layout.middle_station, stations);
        this.stations = stations;
        this.context = context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.middle_station, null);

        }
        final MiddleStation station = stations.get(position);
        if (station != null) {

            final TextView idx = (TextView) row.findViewById(R.id.index);
            final TextView name = (TextView) row.findViewById(R.id.name);
            final TextView sub = (TextView) row.findViewById(R.id.sub);

            // The number comes from the list position, not from the station: position 0 shows "1"
            // and position 4 shows "5".
            idx.setText(String.valueOf(position + 1));
            name.setText(station.getName());

            final String stopDesc = station.getDesc();
            // A blank description hides the sub line with GONE, so it takes no space. The VISIBLE
            // branch is needed because a recycled row may have been hidden for an earlier station.
            if (SafeStrings.isBlankText(stopDesc)) {
                sub.setVisibility(View.GONE);
            } else {
                sub.setVisibility(View.VISIBLE);
            }
            sub.setText(stopDesc);
        }
        return row;
    }

}
