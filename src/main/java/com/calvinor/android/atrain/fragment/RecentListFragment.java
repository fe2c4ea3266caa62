/*
 * Lists one kind of past search from the Application's history, choosing the kind by the "type"
 * argument (0, 1 or 2). loadHistories filters the shared history by stored type and keeps only the
 * first entry for each key, and onCreateView shows the result in a ListView built in code, passing
 * the same mode to the adapter. Any other type value leaves the list empty.
 */
package com.calvinor.android.atrain.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.activity.BaseActivity;
import com.calvinor.android.atrain.adapter.SearchHistoryAdapter;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.common.CancellableFragment;

import java.util.ArrayList;
import java.util.List;

public class RecentListFragment extends CancellableFragment {

    Application app;
    BaseActivity activity;
    /**
     * Filtered list shown by the adapter; loadHistories refills it in place.
     */
    List<SearchHistory> histories;
    SearchHistoryAdapter adapter;
    ListView listView;
    /**
     * Selects the history kind; when no argument is given it stays 0, which means routes.
     */
    int historyType;
    
    private void loadHistories() {
        // Clears the list first, so a reload replaces the old entries instead of adding to them.
        this.histories.clear();

        // 0: routes; 1: train ids; 2: running-time queries
        List<String> checkStrings = new ArrayList<String>();
        // This local variable hides the field: it is the Application's full history, while
        // this.histories is the filtered list shown on screen.
        List<SearchHistory> histories =  this.app.getSearchHistories();

        for (SearchHistory item : histories) {
            int type = item.getType();
            if (historyType == 0) {
                // Route mode accepts stored types 0 and 4; train-id mode type 1; running-time mode
                // type 8.
                if (type != 4 && type != 0) {
                    continue;
                }
                // Routes are keyed by from-to, so the first "A-B" entry wins even when one copy is
                // stored as type 0 and another as type 4.
                String text = item.getFrom() + "-" + item.getTo();
                if (!checkStrings.contains(text)) {
                    // Also skips an item already in the list, as SearchHistory.equals decides.
                    if (!this.histories.contains(item)) {
                        this.histories.add(item);
                    }
                    checkStrings.add(text);
                }
            } else if (historyType == 1) {
                if (type != 1) {
                    continue;
                }
                // Train-id entries are keyed by id alone, so repeated searches for one train show
                // once.
                String id = item.getId();
                if (!checkStrings.contains(id)) {
                    if (!this.histories.contains(item)) {
                        this.histories.add(item);
                    }
                    checkStrings.add(id);
                }
            } else if (historyType == 2) {
                if (type != 8) {
                    continue;
                }
                // A running-time query is its train, station and direction.
                String text = item.getId() + "-" + item.getFrom() + "-" + item.getExtra();
                // The key separates entries that share a train but differ in station or direction.
                if (!checkStrings.contains(text)) {
                    if (!this.histories.contains(item)) {
                        this.histories.add(item);
                    }
                    checkStrings.add(text);
                }
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        app = (Application) activity.getApplication();
        histories = new ArrayList<SearchHistory>();
        adapter = null;
        
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.historyType = bundle.getInt("type");
        }
        
        listView = new ListView(activity);
        
        loadHistories();
        
        if (listView != null) {
            if (adapter == null) {
                adapter = new SearchHistoryAdapter(activity, this.histories);
                // The adapter gets the same mode so it can show each row in the way its kind
                // needs.
                adapter.mode = historyType;
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        return listView;
    }
}
