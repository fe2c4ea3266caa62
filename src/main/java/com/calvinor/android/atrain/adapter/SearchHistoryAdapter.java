/*
 * Shows recent searches as cards whose title, buttons and click targets depend on the public mode
 * field: route searches, train lookups or station-time lookups. Each bound row gets new listener
 * objects that hold this adapter and the entry. The listeners read the adapter's context and app
 * fields to start the next screen.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.SearchHistory;

import java.util.List;

public final class SearchHistoryAdapter extends ArrayAdapter<SearchHistory> {

    private List<SearchHistory> history;
    Context context;

    /**
     * Taken from the context's application context in the constructor; the launch listeners ask it
     * for the screen classes to open.
     */
    Application app;

    /**
     * 0: route (timetable and tickets);<br/>
     * 1: train details;<br/>
     * other: station time;<br/>
     */
    public int mode;

    public SearchHistoryAdapter(final Context context, final List<SearchHistory> history) {
        // Resource id 0 is passed because getView inflates its own card layout and never uses the
        // superclass's default.
        super(context, 0, history);

        app = (Application) context.getApplicationContext();

        this.history = history;
        this.context = context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.card_recent_list_item, null);

        }

        final TextView titleView = (TextView) row.findViewById(R.id.recent_ft_title);

        final Button button1 = (Button) row.findViewById(R.id.recent_ft_button1);
        final Button button2 = (Button) row.findViewById(R.id.recent_ft_button2);
        final ImageView view = (ImageView) row.findViewById(R.id.recent_ft_sep);
        // Visibility and button labels are reset on every call because a recycled row may still
        // carry the settings of another mode. The separator image is hidden in all modes.
        view.setVisibility(View.GONE);
        button1.setVisibility(View.VISIBLE);
        button2.setVisibility(View.VISIBLE);

        button1.setText(R.string.home_btn_timetable_short);
        button2.setText(R.string.home_btn_ticket_short);

        final SearchHistory item = history.get(position);
        if (item != null) {

            if (mode == 0) {

                titleView.setText(item.getFrom() + "  -  " + item.getTo());

                final TrainsLaunchListener trainsLaunchListener = new TrainsLaunchListener(
                        SearchHistoryAdapter.this, item);
                // Both button1 and the card container two levels above the title view open the
                // train list for this route, so a tap anywhere on the card acts like the timetable
                // button.
                button1.setOnClickListener(trainsLaunchListener);
                ((View) titleView.getParent().getParent()).setOnClickListener(trainsLaunchListener);

                final ClassLaunchListener classLaunchListener = new ClassLaunchListener(
                        SearchHistoryAdapter.this, item);
                button2.setOnClickListener(classLaunchListener);

            } else if (mode == 1) {

                // In train mode the title is the saved train id, and the second button is hidden.
                titleView.setText(item.getId());

                final TrainDetailsLaunchListener trainDetailsLaunchListener = new TrainDetailsLaunchListener(
                        SearchHistoryAdapter.this, item);
                button1.setOnClickListener(trainDetailsLaunchListener);
                ((View) titleView.getParent().getParent())
                        .setOnClickListener(trainDetailsLaunchListener);

                button2.setVisibility(View.GONE);
            } else {

                // An extra of 0 picks the form_main_to label and anything else picks
                // form_main_from. The same value goes to ArriveDepartListener, where 0 means
                // arrivals.
                final int extra = item.getExtra();
                // getId() must be non-null here, since it is upper-cased directly.
                final String id = item.getId().toUpperCase();
                final String title2 = extra == 0 ? context.getString(R.string.form_main_to)
                        : context.getString(R.string.form_main_from);
                final String from = item.getFrom();

                titleView.setText(id + " " + title2 + " " + from);

                button2.setVisibility(View.GONE);

                button1.setText(R.string.home_btn_time);

                final ArriveDepartListener arriveDepartListener = new ArriveDepartListener(
                        SearchHistoryAdapter.this, extra, item);
                ((View) titleView.getParent().getParent()).setOnClickListener(arriveDepartListener);
                button1.setOnClickListener(arriveDepartListener);
            }

        }
        return row;
    }

}
