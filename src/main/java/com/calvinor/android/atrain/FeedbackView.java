/*
 * Hosts a feedback conversation fragment and an options menu for sending feedback by email. On a
 * fresh start the fragment is created for the conversation id passed as "conversation_id", or for
 * the feedback agent's default conversation when none is given. A later intent delivered to the
 * running activity only refreshes that fragment.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.umeng.fb.MyFeedbackAgent;
import com.umeng.fb.fragment.FeedbackFragment;

public class FeedbackView extends BaseView {
    private FeedbackFragment feedbackFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_fb_activity_conversation);

        // On a restore the fragment manager brings the fragment back by itself, so it is added
        // only here; feedbackFragment then stays null and onNewIntent skips the refresh.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String convoId = intent.getStringExtra("conversation_id");

            feedbackFragment = FeedbackFragment.newInstance(convoId == null ? new MyFeedbackAgent(this, FeedbackView.class).getDefaultConversation().getId() : convoId);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.umeng_fb_container, feedbackFragment)
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (feedbackFragment != null) {
            feedbackFragment.refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;

        switch(item.getItemId()) {
            case R.id.menu_email: {
                app.sendFeedbackEmail(this);
                break;
            }
            default:
                val = super.onOptionsItemSelected(item);
                break;
        }

        return val;
    }
}
