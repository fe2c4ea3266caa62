/*
 * Opens train details for a tapped favourite: the row position indexes the app's favourite train
 * list, and that train's id, upper-cased, goes with the app's current query date as the id and
 * date extras of a TrainDetailsActivity intent.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calvinor.android.atrain.model.FavTrains;

final class FavsItemClickListener implements AdapterView.OnItemClickListener {

    private final FavsActivity activity;

    FavsItemClickListener(FavsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        try {
            final String originalTrainNumber = ((FavTrains.FavTrain) activity.app.getFavTrains().getTrains().get(position)).getId();
            final Intent intent = new Intent(activity, TrainDetailsActivity.class);
            final Bundle extras = new Bundle();
            // Upper-casing means a favourite stored as g1234 is looked up as G1234.
            extras.putString("id", originalTrainNumber.toUpperCase());
            extras.putString("date", activity.app.getQueryDate());
            intent.putExtras(extras);
            activity.startActivity(intent);
        } catch (Exception e) {
            // a stale position is ignored
        }
    }

}
