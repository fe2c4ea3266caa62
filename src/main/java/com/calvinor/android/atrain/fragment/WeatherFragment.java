/*
 * Shows a weather list for a city passed in the fragment arguments. With arguments, onCreateView
 * builds eventKey from cityName and requests at once; without them it shows a fixed not-supported
 * title and never requests on its own. Requests queue a WeatherTask named eventKey. onEvent
 * handles its AsyncCallEvents on the main thread: the start event clears the list and shows the
 * loading pane. The end event shows the reload pane for a null result, or sets a new adapter for
 * the returned items. The loading and loaded flags gate the first request and retries alike.
 */
package com.calvinor.android.atrain.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.activity.BaseActivity;
import com.calvinor.android.atrain.adapter.WeatherListAdapter;
import com.calvinor.android.atrain.model.CityTrainsInfo;
import com.calvinor.android.atrain.query.WeatherTask;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeatherFragment extends BaseEventBusFragment {
    boolean loading;
    /**
     * Set when any event reports ok; after that, only forced requests go through.
     */
    boolean loaded;
    private BaseActivity activity;
    private View loadingPane;
    private RelativeLayout reloadPane;
    private LinearLayout resultTitle;
    private TextView resultTitleText;
    private ListView listView;
    private WeatherListAdapter adapter;
    /**
     * Holds the last successful result, whose item list the current adapter shows.
     */
    private CityTrainsInfo weather = null;
    private View.OnClickListener retryListener = new WeatherRetryListener(this);

    private String cityId;
    private String cityName;
    private String eventKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();

        View view = inflater.inflate(R.layout.weather, container, false);
        loadingPane = view.findViewById(R.id.trainDetailsLoading);
        reloadPane = (RelativeLayout) view.findViewById(R.id.trainDetailsReload);
        resultTitle = (LinearLayout) view.findViewById(R.id.trainDetailsResultTitle);
        resultTitleText = (TextView) view.findViewById(R.id.trainDetailsResultTitleText);
        listView = (ListView) view.findViewById(R.id.trainDetailsList);
        listView.setLayoutAnimation(BaseActivity.createListAnimation());
        reloadPane.setOnClickListener(retryListener);
        reloadPane.setLayoutAnimation(BaseActivity.createFadeAnimation());

        Bundle args = getArguments();
        if (args != null) {
            cityId = args.getString("cityId");
            cityName = args.getString("cityName");
            // For city "X" the key is "weather_X"; it names the job and filters events in onEvent.
            eventKey = "weather_" + cityName;
            // activity was assigned above, so the activity check in requestWeather passes on first
            // creation.
            requestWeather(false);
        } else {
            loadingPane.setVisibility(View.GONE);

            resultTitle.setVisibility(View.VISIBLE);
            String text = "抱歉, 该站点暂不支持天气预报功能。";
            resultTitleText.setText(text);
        }

        return view;
    }

    final void requestWeather(boolean forceRefresh) {
        // Example: with loaded true, a call with forceRefresh false is skipped; the retry passes
        // forceRefresh true and goes through unless a request is still loading.
        if (activity != null && loading == false && (loaded == false || forceRefresh)) {
            RunnerJob runnerJob = new WeatherTask(getContext(), cityName, forceRefresh);
            runnerJob.name = eventKey;
            addJob(runnerJob);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AsyncCallEvent event) {
        String name = event.name;

        if (name != null && name.equals(eventKey)) {
            Object result = event.result;

            // call started
            if (event.isStarted()) {
                loading = true;
                // adapter is null until the first successful result.
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
                loadingPane.setVisibility(View.VISIBLE);
                reloadPane.setVisibility(View.GONE);
                resultTitle.setVisibility(View.GONE);
            }

            // is from cache?
            if (event.ok == true) loaded = true;

            // call ended
            if (event.isEnded()) {
                loading = false;

                CityTrainsInfo weatherInfo = (CityTrainsInfo) result;
                if (activity != null) {
                    // A null result only swaps the loading pane for the reload pane; no message is
                    // shown.
                    if (weatherInfo == null) {

                        if (activity != null) {
                            loadingPane.setVisibility(View.GONE);
                            reloadPane.setVisibility(View.VISIBLE);
                        }
                    } else {
                        weather = weatherInfo;
                        if (activity != null) {
                            // A new adapter is built for each successful result instead of
                            // refilling the old one.
                            adapter = new WeatherListAdapter(activity, weather.getItems());
                            listView.setAdapter(adapter);
                            loadingPane.setVisibility(View.GONE);
                            resultTitle.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
