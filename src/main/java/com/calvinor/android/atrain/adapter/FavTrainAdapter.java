/*
 * Shows favourite trains in a list, one row per train with a tinted heart icon, the train id as
 * the title and "from - to" as the subtitle. The constructor prepares a single tinted icon that
 * getView hands to every row. Rows are reused when the list passes in a recycled view.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.FavTrains;

import java.util.List;

public final class FavTrainAdapter extends ArrayAdapter<FavTrains.FavTrain> {

    private List<FavTrains.FavTrain> trains;
    private Context context;

    Drawable favIcon;

    public FavTrainAdapter(final Context context, final List<FavTrains.FavTrain> trains) {
        super(context, R.layout.fav_train, trains);
        this.trains = trains;
        this.context = context;

        final int color = context.getResources().getColor(R.color.head_color);
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        // mutate() gives this drawable its own state, so the SRC_ATOP colour filter tints only
        // this copy and not other users of the same resource.
        favIcon = context.getResources().getDrawable(R.drawable.ic_favorite_white_24dp).mutate();
        favIcon.setColorFilter(color, mode);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.fav_train, null);

        }
        final FavTrains.FavTrain train = trains.get(position);
        // A null entry leaves a recycled row showing whatever it held before.
        if (train != null) {
            final ImageView imgView = (ImageView) row.findViewById(R.id.image);
            imgView.setImageDrawable(favIcon);
            final TextView titleView = (TextView) row.findViewById(R.id.title);
            final TextView subTitleView = (TextView) row.findViewById(R.id.subTitle);

            final String id = train.getId();

            // A null id is shown as an empty title.
            titleView.setText(id == null ? "" : id);
            subTitleView.setText(train.getFrom() + " - " + train.getTo());
        }
        return row;
    }

}
