package com.calvinor.android.atrain.activity;

import android.view.ContextMenu;
import android.view.View;

import com.calvinor.android.atrain.R;

/**
 * Builds a context menu with a single remove entry.
 */
final class FavsContextMenuListener implements View.OnCreateContextMenuListener {

    private final FavsActivity activity;

    FavsContextMenuListener(FavsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final FavsActivity a = activity;
        // The group, item id and order are all 0, so menu handling must identify the remove action
        // by id 0.
        final int groupId = 0;
        final int itemId = groupId;
        final int order = itemId;
        final String title = a.getString(R.string.fav_train_remove);
        menu.add(groupId, itemId, order, title);
    }

}
