/*
 * Opens TrainDetailsActivity for a tapped row of the station trains list, passing the row's train
 * id and the owner's query date as the "id" and "date" extras.
 */
package com.calvinor.android.atrain.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.model.StationTrainsInfoItem;

final class StationTrainsItemClickListener implements AdapterView.OnItemClickListener {
    private final StationTrainsFragment owner;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Taps are ignored until the owner has created its view, because owner.activity is set
        // only in onCreateView.
        if (owner.activity != null) {
            String trainId = ((StationTrainsInfoItem) adapterView.getItemAtPosition(position)).getId();
            // Ids that are null, empty or end with the text "null" open nothing.
            if (!TextUtils.isEmpty(trainId) && !trainId.endsWith("null")) {
                Intent intent = new Intent(owner.activity, TrainDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", trainId);
                bundle.putString("date", owner.date);
                intent.putExtras(bundle);
                owner.startActivity(intent);
            }
        }
    }

    StationTrainsItemClickListener(StationTrainsFragment owner) {
        this.owner = owner;
    }
}
