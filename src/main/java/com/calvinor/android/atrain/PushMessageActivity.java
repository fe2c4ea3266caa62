/*
 * Shows a list of push messages passed in through the launching intent, with a clickable header
 * row above them, and opens a message's link in a web view when it has one. onCreate stores the
 * messages in a field, and the click listener later reads it by position minus one to skip the
 * header. Pressing back shows a chooser: one choice finishes this screen, the other starts
 * Navigator and then finishes.
 */
package com.calvinor.android.atrain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.PushMessage;
import com.calvinor.android.common.WebViewActivity;
import com.calvinor.android.common.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushMessageActivity extends BaseView {

    /**
     * Filled once in onCreate and read by the click listener; its order matches the adapter rows.
     */
    List<PushMessage> messages;

    int selectedPosition = -1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a key repeat opens the chooser, and returning true keeps the
        // default back handling from also finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Ask whether to go back to the home page or to the previous page
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(new String [] {"回到火车首页", "回到上一个页面"}, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 1 is the second array entry; any other index goes to Navigator.
                    if (which == 1) {
                        finish();
                    } else {
                        // Navigator starts with FLAG_ACTIVITY_NEW_TASK and an alert extra of
                        // false, and this activity finishes in both branches.
                        Intent navigator = new Intent(PushMessageActivity.this, Navigator.class);
                        navigator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        navigator.putExtra("alert", false);
                        startActivity(navigator);
                        finish();
                    }
                }
            });
            builder.create().show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messages = (List<PushMessage>) getIntent().getSerializableExtra("messages");

        // With nothing to show, the activity finishes before any layout is set, so later code can
        // assume at least one message.
        if (messages == null || messages.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.list);

        setTitle("最新消息");

        ListView listView = (ListView) findViewById(R.id.listView);
        TextView headerView = new TextView(this);
        headerView.setText("系统消息，点击查看详细");
        int padding = UIUtils.dipToPx(this, 6);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Passing true makes the header selectable, so its clicks reach the listener with position
        // 0 and are filtered there.
        listView.addHeaderView(headerView, null, true);
        listView.setHeaderDividersEnabled(true);

        // Each map's title and desc keys feed text1 and text2 of the two-line row, so the message
        // at index i sits at list position i + 1.
        List<Map<String, String>> items = new ArrayList<Map<String,String>>();
        for(PushMessage message : messages) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("title", message.getTitle());
            item.put("desc", message.getDesc());
            items.add(item);
        }

        listView.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2, new String[] {"title", "desc"}, new int[] {android.R.id.text1, android.R.id.text2}));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                    // Position 0 is the header view
                    if (position == 0) {
                        return;
                    }

                    // A click at position 3 reads messages.get(2), the third message.
                    PushMessage message = messages.get(position - 1);

                    String url = message.getUrl();

                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(PushMessageActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", message.getTitle());
                        startActivity(intent);
                    } else {
                        Toast.makeText(PushMessageActivity.this, "没有进一步的详细内容了", Toast.LENGTH_SHORT).show();
                    }
            }
        });
    }
}
