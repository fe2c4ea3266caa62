/*
 * Opens TrainDetailsActivity for a tapped row of the owner's middle-train list, passing the
 * owner's date and the row's train id as the "date" and "id" extras.
 */
package com.calvinor.android.atrain.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.calvinor.android.atrain.activity.TrainDetailsActivity;

final class MiddleTrainItemClickListener implements AdapterView.OnItemClickListener {
    private final MiddleTrainListFragment owner;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        String trainId = owner.adapter.getItem(position).getId();
        // Rows whose id is null, empty or ends with the literal text "null" are ignored, and no
        // details screen opens for them.
        if(!TextUtils.isEmpty(trainId) && !trainId.endsWith("null")) {
            Intent intent = new Intent(owner.activity, TrainDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("date", owner.date);
            bundle.putString("id", trainId);
            intent.putExtras(bundle);
            owner.startActivity(intent);
        }
    }

    MiddleTrainItemClickListener(MiddleTrainListFragment owner) {
        this.owner = owner;
    }
}
