/*
 * Shows the expected arrival time of trainId at toStation. The host sets the public fields
 * trainId, toStation, anyTime, eventKey and jsonMode, then calls loadData, which queues a
 * StationMapTask named eventKey; the refresh and reload buttons also call loadData. onEvent
 * handles that task's AsyncCallEvents on the main thread: the start event shows the searching
 * state, and the end event checks the returned string, reads it as JSON or plain text, and shows
 * it or an error text. setLoadingState switches between the loading and content panes.
 */
package com.calvinor.android.atrain.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.activity.BaseActivity;
import com.calvinor.android.atrain.query.StationMapTask;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TrainTimeResultFragment extends BaseEventBusFragment {
    private TextView tipsText;
    public BaseActivity activity;
    View loadingPane;
    View contentPane;
    TextView loadingText;
    Button reloadButton;
    ProgressBar loadingProgress;
    public boolean anyTime;
    public String trainId;
    public String toStation;
    TextView resultText;
    View resultPane;

    public Button timelineButton;
    public Button returnButton;
    public Button refreshButton;

    /**
     * Must be set before loadData, because it names the job and filters events; while it is null,
     * onEvent ignores every event.
     */
    public String eventKey;
    private boolean loading;
    public boolean cached;
    public boolean autoRefresh = false;
    /**
     * When true the result is parsed as JSON; otherwise the raw text is shown.
     */
    public boolean jsonMode = false;

    private View.OnClickListener retryListener = new TrainTimeRetryListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();

        View view = inflater.inflate(R.layout.train_time_result_view, container, false);
        this.tipsText = (TextView) view.findViewById(R.id.tipsText);
        this.resultPane = view.findViewById(R.id.resultPane);
        this.timelineButton = (Button) view.findViewById(R.id.timelineButton);
        this.returnButton = (Button) view.findViewById(R.id.returnButton);
        this.refreshButton = (Button) view.findViewById(R.id.refreshButton);
        this.loadingText = (TextView) view.findViewById(R.id.trainDetailsLoadingText);

        this.loadingPane = view.findViewById(R.id.loadingPane);
        this.loadingText = (TextView) view.findViewById(R.id.loadingText);
        this.reloadButton = (Button) view.findViewById(R.id.reloadButton);
        this.loadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgressBar);

        this.reloadButton.setOnClickListener(retryListener);

        // setup result view
        this.contentPane = view.findViewById(R.id.contentPane);
        this.resultText = (TextView) view.findViewById(R.id.result);
        // The timeline, return and refresh buttons start hidden; only their listeners are set
        // here.
        timelineButton.setVisibility(View.GONE);
        timelineButton.setOnClickListener(new TrainTimeTimelineListener(this));

        returnButton.setVisibility(View.GONE);
        returnButton.setOnClickListener(new TrainTimeReturnListener(this));

        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(new TrainTimeRefreshListener(this));

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AsyncCallEvent event) {
        String name = event.name;

        if (name != null && name.equals(eventKey)) {
            Object eventResult = event.result;

            // call started
            if (event.isStarted()) {
                loading = true;
                setLoadingState(true, true);
            }

            // is from cache?
            if (event.ok == true) cached = true;

            // call ended
            if (event.isEnded()) {
                loading = false;

                String result = (String) eventResult;
                boolean result_valid = false;
                // A result is valid only when it is non-empty and has no "<html"; an HTML page, an
                // empty string or a null result goes to showError.
                if (!TextUtils.isEmpty(result) && result.contains("<html") == false) {
                    result_valid = true;
                }
                if (result_valid == false) {
                    showError();
                } else {
                    result = result.trim();
                    if (activity != null) {
                        tipsText.setVisibility(View.GONE);

                        // When true, the tips text is shown along with the result.
                        boolean reload_timer = false;
                        if (jsonMode) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // A missing "data" object throws, and the catch turns that into
                                // the error text; return skips the rest of the handler.
                                JSONObject dataJson = json.getJSONObject("data");
                                // Expected shape: {"flag":true,"data":{"data":"12:30"}} yields a
                                // sentence built from trainId, toStation and "12:30". With flag
                                // false or missing, the text is built from data.message and the
                                // tips are shown.
                                if (json.optBoolean("flag")) {
                                    reload_timer = false;
                                    result = trainId + "次 到" + toStation + "车站的预计到达时间：" + dataJson.optString("data");
                                } else {
                                    reload_timer = true;
                                    result = "抱歉，铁道部网站返回信息：" + dataJson.optString("message");
                                }
                            } catch (Exception e) {
                                showError();
                                return;
                            }
                        } else {
                            // Plain text that contains the timetable phrase also shows the tips.
                            reload_timer = result != null && result.contains("列车时刻表");
                        }

                        if (reload_timer) {
                            tipsText.setVisibility(View.VISIBLE);
                        }
                        setLoadingState(false, false);
                        resultPane.setVisibility(View.VISIBLE);
                        resultText.setText(result);
                    }
                }
            }
        }
    }

    /**
     * Shows a fixed failure message in the result pane with the content pane visible; nothing
     * happens before the view exists.
     */
    private void showError() {
        if (activity != null) {
            tipsText.setVisibility(View.GONE);
            setLoadingState(false, false);
            resultPane.setVisibility(View.VISIBLE);
            resultText.setText("查询出现问题，有可能是铁道部网站连接失败");
        }
    }

    /**
     * loading false shows the content and hides the loading pane. loading true with refresh shows
     * the spinner and the searching text; loading true without refresh shows the reload button
     * with no text. Returns early while the panes are still null.
     */
    public final void setLoadingState(boolean loading, boolean refresh) {
        if (contentPane == null || loadingPane == null) return;
        if (loading == false) {
            contentPane.setVisibility(View.VISIBLE);
            loadingPane.setVisibility(View.GONE);
        } else {
            contentPane.setVisibility(View.GONE);
            loadingPane.setVisibility(View.VISIBLE);
            if (refresh) {
                loadingProgress.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                loadingText.setText(R.string.searching);
            } else {
                loadingProgress.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
                loadingText.setText(null);
            }
        }
    }

    /**
     * Unlike the station list, no cache flag is checked, so every call made while idle queues a
     * new job; anyTime is passed to the task unchanged.
     */
    public final void loadData() {
        if (activity != null) {
            tipsText.setVisibility(View.GONE);

            if (loading == false) {
                RunnerJob runnerJob = new StationMapTask(getContext(), trainId, toStation, anyTime);
                runnerJob.name = eventKey;
                addJob(runnerJob);
            }
        }
    }
}
