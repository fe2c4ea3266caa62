package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

import com.calvinor.android.atrain.model.TrainsInfoItemComparator;

import java.util.Collections;
import java.util.List;

/**
 * Re-sorts the train list by the chosen option and rebuilds the adapter from the result.
 */
final class TrainsSortDialogListener implements DialogInterface.OnClickListener {

    private final TrainsActivity activity;

    TrainsSortDialogListener(TrainsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final TrainsActivity a = activity;
        dialog.dismiss();
        a.sortOption = which;
        List items;
        // When a filter is active, only the filtered list is sorted and shown. Otherwise the full
        // list is used.
        if (a.filteredInfo != null) {
            items = a.filteredInfo.getItems();
        } else {
            items = a.trainsInfo.getItems();
        }
        a.sortComparator.setSortBy(a.sortOption);
        TrainsInfoItemComparator comparator = a.sortComparator;
        try {
            // If sorting fails, the list keeps its previous order but the adapter is still rebuilt
            // from it.
            Collections.sort(items, comparator);
        } catch (Throwable e) {
            // sorting failures leave the list unsorted
        }
        int size = items.size();
        // The adapter is cleared and filled again in order, so its rows match the sorted list
        // exactly.
        a.adapter.clear();
        for (int i = 0; i < size; i++) {
            a.adapter.add(items.get(i));
        }
        a.adapter.notifyDataSetChanged();
    }

}
