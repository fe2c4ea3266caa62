/*
 * Shows weather entries as non-clickable list rows, with the date on one line and the title and
 * temperature joined by a comma on the next. Rows are inflated from weather_list_item only when no
 * recycled view is offered.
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

public class WeatherInfoAdatper extends ArrayAdapter<WeatherItem> {

    private List<WeatherItem> items;
    private Context context;

    public WeatherInfoAdatper(Context context, ArrayList<WeatherItem> items) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default.
        super(context, 0, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports as disabled, so the list neither selects nor clicks them.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.weather_list_item, null);
        }
        WeatherItem item = items.get(position);
        if (item != null) {
            // Both text views are looked up on every call because no holder is kept.
            TextView text = (TextView) convertView.findViewById(R.id.textView1);
            TextView text2 = (TextView) convertView.findViewById(R.id.textView2);
            text.setText(item.getDate());
            text2.setText(item.getTitle() + ", " + item.getTemp());
        }
        return convertView;
    }
}
