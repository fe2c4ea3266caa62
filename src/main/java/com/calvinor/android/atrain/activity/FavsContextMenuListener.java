package com.calvinor.android.atrain.activity;

import android.view.ContextMenu;
import android.view.Menu;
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
        // The remove entry has item id 0, so menu handling must identify the remove action by id 0.
        menu.add(Menu.NONE, 0, Menu.NONE, activity.getString(R.string.fav_train_remove));
    }

}
