/*
 * Shows the trains for one leg of a journey with a transfer, inside a
 * MiddleStationSolutionActivity host. The "position" argument picks which leg: 0 for firstLeg, any
 * other value for secondLeg. The adapter is built on that leg's item list. showTrains sets a
 * result title from the leg's result code and refreshes the list; it runs once when the view is
 * made and again for each local "middle_fragmentupdater" broadcast received while the fragment is
 * resumed.
 */
package com.calvinor.android.atrain.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.activity.BaseActivity;
import com.calvinor.android.atrain.activity.MiddleStationSolutionActivity;
import com.calvinor.android.atrain.adapter.TrainsInfoAdapter;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.common.CancellableFragment;

public class MiddleTrainListFragment extends CancellableFragment {

    Application app;
    BaseActivity activity;
    String date;
    ListView listView;
    TrainsInfoAdapter adapter;
    TextView resultTitle;
    private TrainsInfo trainsInfo;
    /**
     * Leg selector from the arguments; when it is absent it stays 0, so the first leg is shown.
     */
    private int position;
    UpdateReceiver receiver;
    
    /**
     * Hides the title first and shows it again only for an input error or a no-train result. The
     * no-train text is filled with, for example, "D, A" and "B", where D is the date, A the
     * departure and B the arrival. When trains are found, the count text is built but the title
     * stays hidden.
     */
    public final void showTrains() {
        int resultCode = trainsInfo.getResultCode();
        String depart = trainsInfo.getFrom();
        String arrive = trainsInfo.getTo();
        
        if (resultTitle != null) {
            resultTitle.setVisibility(View.GONE);
            
            if (resultCode == TrainsInfo.CODE_ERROR_INPUT) {
                resultTitle.setText(getString(R.string.error_input));
                resultTitle.setVisibility(View.VISIBLE);
            } else if (resultCode == TrainsInfo.CODE_NO_TRAIN) {
                String fromTo = date + ", " + depart;
                String sText = String.format(
                        getString(R.string.trains_view_result_text), fromTo, arrive);
                resultTitle.setText(sText);
                resultTitle.setVisibility(View.VISIBLE);
            } else {
                String fromTo = date + ", " + depart;
                String sText = String.format(
                        getString(R.string.trains_view_result_text2),
                        fromTo, arrive, String.valueOf(trainsInfo.getItems().size()));
                resultTitle.setText(sText);
                resultTitle.setVisibility(View.GONE);
            }
        }// End resultTitle
        
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (activity != null) {
            // The receiver is made once and reused. Its override of the empty UpdateReceiver is
            // what lets a broadcast call showTrains.
            if (receiver == null) {
                receiver = new UpdateReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        showTrains();
                    }
                };
            }
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    receiver, new IntentFilter("middle_fragmentupdater"));
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Unregistering here pairs with the registration in onResume, so broadcasts only update
        // the list while the fragment is resumed.
        if (activity != null && receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        app = (Application) activity.getApplication();
        
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.date = bundle.getString("date");
            this.position = bundle.getInt("position");
        }
        // A missing date argument falls back to the Application's shared query date, which appears
        // in the result title.
        if (this.date == null) {
            this.date = app.getQueryDate();
        }
        
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        
        // This cast requires a MiddleStationSolutionActivity host. The chosen leg must already be
        // set on it, because its items are read right away.
        MiddleStationSolutionActivity mssa = (MiddleStationSolutionActivity) activity;
        this.trainsInfo = (this.position == 0) ? mssa.firstLeg : mssa.secondLeg;
        
        resultTitle = (TextView) view.findViewById(R.id.resultTitleText);
        adapter = new TrainsInfoAdapter(activity, trainsInfo.getItems());
        
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setLayoutAnimation(BaseActivity.createListAnimation());
        listView.setOnItemClickListener(new MiddleTrainItemClickListener(this));
        listView.setAdapter(adapter);
        
        // The list in the layout must be a PinnedHeaderListView for this cast; it receives a
        // section header to pin.
        PinnedHeaderListView plv = (PinnedHeaderListView) listView;
        LayoutInflater li = activity.getLayoutInflater();
        plv.setPinnedHeaderView(li.inflate(R.layout.list_section, listView, false));
        
        // The adapter also acts as the scroll listener for the list.
        listView.setOnScrollListener(adapter);
        // Turns off the list's own state saving, so scroll position is not restored from the saved
        // instance state.
        listView.setSaveEnabled(false);
        
        showTrains();
        
        return view;
    }
    
    /**
     * Does nothing on its own; onResume registers an anonymous subclass that refreshes the list.
     */
    static class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
