/*
 * Shows weather entries as two-line rows: a date, then the title and temperature joined by a
 * comma. Entries flagged as messages instead show a single fixed attribution text with the date
 * hidden. getView reuses the recycled row or inflates weather_list_item, then binds the
 * WeatherItem at that position.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.WeatherItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for WeatherItem details.
 */
public final class WeatherListAdapter extends ArrayAdapter<WeatherItem> {

    /**
     * The list of WeatherItems to display.
     */
    private List<WeatherItem> items;

    /**
     * The Context in which this Adapter exists.
     */
    private Context context;

    /**
     * Creates a new WeatherListAdapter.
     *
     * @param context Context Instance.
     * @param data Objects To Put In List.
     */
    public WeatherListAdapter(Context context, ArrayList<WeatherItem> data) {
        // Resource id 0 is passed because getView inflates its own layout instead of using the
        // superclass's.
        super(context, 0, data);
        this.items = data;
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.weather_list_item, null);
        }

        WeatherItem i = items.get(position);
        if (i != null) {
            TextView trainDate = (TextView)v.findViewById(R.id.textView1);
            TextView trainDetails = (TextView)v.findViewById(R.id.textView2);

            // Visibility is set on every binding, so a row recycled from a message entry shows its
            // date again for a normal entry, and the reverse.
            trainDate.setVisibility(i.isMessage() ? View.GONE : View.VISIBLE);

            if (i.isMessage()) {
                trainDetails.setText("天气服务由百度Api提供");
            } else {
                trainDate.setText(i.getDate());
                trainDetails.setText(i.getTitle() + ", " + i.getTemp());    
            }
            
        }

        return v;

    }

}
