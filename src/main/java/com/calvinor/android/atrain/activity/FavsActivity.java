/*
 * Lists the trains held in the Application's favourites store and lets the user remove one from a
 * context menu or all of them from the discard menu after confirming. Every change goes through
 * the store, which is saved before the adapter is told to redraw, and onStart redraws again so
 * edits made on other screens show up on return.
 */
package com.calvinor.android.atrain.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.FavTrainAdapter;
import com.calvinor.android.atrain.model.FavTrains;

import java.util.List;

public class FavsActivity extends BaseActivity {

    Application application;
    ListView listView;
    FavTrainAdapter adapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.discard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_discard:
                // One listener serves both buttons, so it has to tell OK from cancel by the button
                // value it receives.
                FavsRemoveDialogListener listener = new FavsRemoveDialogListener(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("全部删除吗?")
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener);
                builder.show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favs);

        this.application = (Application) getApplication();

        this.listView = (ListView) findViewById(R.id.listView);
        this.listView.setOnItemClickListener(new FavsItemClickListener(this));
        this.listView.setOnCreateContextMenuListener(new FavsContextMenuListener(this));

        // The adapter is built over the store's train list, and every later change relies on
        // notifyDataSetChanged to refresh it.
        List<FavTrains.FavTrain> list = this.application.getFavTrains().getTrains();
        adapter = new FavTrainAdapter(this, list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // adapter is set in onCreate, which always runs before onStart.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            // Expects the remove entry to carry id 0; any other id returns false so the selection
            // can reach other handlers.
            case 0:
                FavTrains.FavTrain favTrain = (FavTrains.FavTrain) this.listView.getAdapter().getItem(info.position);
                this.application.getFavTrains().unfavTrain(favTrain.getId());
                // Saved before the redraw so the stored list matches what the user sees.
                this.application.saveFavTrains();
                adapter.notifyDataSetChanged();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }
}
