/*
 * Applies a sort pick to the trains list: the chosen index becomes sortOption, the shown items,
 * filtered if a filter result exists, are sorted in place, and the adapter is refilled from them.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

import java.util.Collections;
import java.util.List;

final class TrainsSortDialogListener implements DialogInterface.OnClickListener {

    private final TrainsActivity activity;

    TrainsSortDialogListener(TrainsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.sortOption = which;
        List items;
        // Sorting the filtered list when it exists keeps the current filter visible; the full list
        // keeps its old order then.
        if (activity.filteredInfo != null) {
            items = activity.filteredInfo.getItems();
        } else {
            items = activity.trainsInfo.getItems();
        }
        activity.sortComparator.setSortBy(activity.sortOption);
        try {
            Collections.sort(items, activity.sortComparator);
        } catch (Throwable e) {
            // sorting failures leave the list unsorted
        }
        int size = items.size();
        activity.adapter.clear();
        for (int i = 0; i < size; i++) {
            activity.adapter.add(items.get(i));
        }
        activity.adapter.notifyDataSetChanged();
    }

}
