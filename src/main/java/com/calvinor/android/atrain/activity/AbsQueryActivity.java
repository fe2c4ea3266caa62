/*
 * Base for result screens. It binds the shared loading, result-title and list views and switches
 * between the loading pane and the content pane. Both pull-to-refresh and the reload button call
 * the subclass's onRetry. showStatus is the single place that sets the panes, spinner, reload
 * button and refresh indicator. Subclasses must set a layout containing these ids before calling
 * initViews. The results of the screen's jobs arrive in onQueryResult.
 */
package com.calvinor.android.atrain.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.common.async.AsyncCallEvent;

public abstract class AbsQueryActivity extends BaseActivity
{

    ArrayAdapter adapter;
    ListView listView;
    TextView loadingText;
    TextView resultText;
    Button reloadButton;
    ProgressBar loadingProgressBar;

    SwipeRefreshLayout refreshLayout;
    View contentView;
    View resultHeader;
    View loadingView;

    public void initViews()
    {
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                onRetry();
            }
        };

        // The swipe refresh view is optional in the layout; the other views are assumed to be
        // present.
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null)
        {
            swipeRefresh.setOnRefreshListener(refreshListener);
            swipeRefresh.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        }
        refreshLayout = swipeRefresh;
        loadingView = findViewById(R.id.loadingPane);
        loadingText = (TextView)findViewById(R.id.loadingText);
        reloadButton = (Button)findViewById(R.id.reloadButton);
        loadingProgressBar = (ProgressBar)findViewById(R.id.loadingProgressBar);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                AbsQueryActivity.this.onRetry();
            }
        });
        contentView = findViewById(R.id.contentPane);
        resultHeader = (LinearLayout)findViewById(R.id.resultTitle);
        resultText = (TextView)findViewById(R.id.resultTitleText);
        listView = (ListView)findViewById(R.id.listView);
    }

    public static void reset() {
    }

    /**
     * No-op hook that subclasses may override to react to pane changes.
     */
    public void showFab(boolean enabled) {
    }

    /**
     * With loading false, the content pane is shown. When loading and isAsync, a spinner appears
     * with the message, or the default searching text if message is null. When loading without
     * isAsync, the message appears with a reload button; for example, (true, false, msg) stops
     * swipe refresh, hides the spinner and offers reload.
     */
    public void showStatus(boolean loading, boolean isAsync, String message)
    {
        // The refresh indicator is stopped on every non-async call, including plain result
        // display.
        if (!isAsync && refreshLayout != null)
        {
            refreshLayout.setRefreshing(false);
        }
        
        // not loading
        if (!loading)
        {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            showFab(true);
            return;
        }

        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        if (isAsync)
        {
            loadingProgressBar.setVisibility(View.VISIBLE);
            reloadButton.setVisibility(View.GONE);
            if (null == message)
            {
                loadingText.setText(R.string.searching);
            }
            else
            {
                loadingText.setText(message);
            }
        }
        else
        {
            loadingProgressBar.setVisibility(View.GONE);
            reloadButton.setVisibility(View.VISIBLE);
            loadingText.setText(message);
        }

        // contentView was hidden just above, so this path always calls showFab(false).
        boolean enabled = false;
        if (contentView.getVisibility() == View.VISIBLE)
        {
            enabled = true;
        }

        showFab(enabled);
    }

    public abstract void onRetry();

    @Override
    protected void handleEvent(AsyncCallEvent event) {
        onQueryResult(event);
    }

    /**
     * Receives the events of the jobs; subclasses keep those of their own jobs.
     */
    protected void onQueryResult(AsyncCallEvent event) {
    }
}
