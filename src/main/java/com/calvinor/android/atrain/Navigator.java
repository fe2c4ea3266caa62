/*
 * Builds the app's home screen: shortcut buttons, cards of favourite trains and recent searches, a
 * line with today's date and the furthest bookable date, and a card for server status messages.
 * onCreate wires the static buttons and starts the support helper's changelog, rate and
 * system-message work. onResume rebuilds the favourite and recent cards and the date line from the
 * application's current data each time the screen returns. onStatusMessage fills or hides the
 * message card when a status arrives and records that one did, which the news button later uses to
 * pick its toast. onStart syncs feedback and schedules a station code update.
 */
package com.calvinor.android.atrain;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.MyFeedbackAgent;
import com.calvinor.android.atrain.data.StationCodes;
import com.calvinor.android.atrain.model.FavTrains;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.utils.LunarDate;
import com.calvinor.android.atrain.utils.TextUtil;
import com.calvinor.android.common.Activity;
import com.calvinor.android.common.LauncherSupport;
import com.calvinor.android.common.StatusMessage;
import com.calvinor.android.common.StatusMessageListener;
import com.calvinor.android.common.SystemMessageService;
import com.calvinor.android.common.utils.AppUtils;
import com.calvinor.android.common.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Launcher activity that also receives status messages, so the same instance both shows the
 * dashboard and reacts to server messages.
 */
public class Navigator extends BaseView implements StatusMessageListener {

  /**
   * Created in onCreate and read again in onDestroy to unregister the receiver it holds, so it
   * must not be replaced in between.
   */
  LauncherSupport launcherSupport;

  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, so the first entry is Sunday and the array must
   * keep exactly seven entries in Sunday-to-Saturday order.
   */
  private static final String[] weekdayNames = new String[] { "日", "一", "二", "三", "四", "五",
      "六" };
  /**
   * Formats today's month and day without padding, for example 3月5日, for the start of the tips
   * line.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日");
  /**
   * Same pattern with zero-width spaces between the parts, used only for the bookable-date part of
   * the tips line.
   */
  private static final SimpleDateFormat ticketDateFormat = new SimpleDateFormat("M\u200b月\u200bd\u200b日");

  /**
   * Receives the date and booking-window text each time onResume runs.
   */
  TextView systemTips;

  /**
   * Message card; hidden in onCreate and shown only when onStatusMessage has text to display.
   */
  View cardMsg;
  TextView systemMsg;

  /**
   * Application instance cast once in onCreate; every click handler and data lookup in this class
   * goes through it.
   */
  Application application;

  /**
   * Becomes true after the first status message and stays true; the news button uses it to choose
   * between its two "info not available" toasts.
   */
  boolean statusReceived = false;

  /**
   * Intercepts only the first Back press (repeat count 0) and only when the exit-alert preference
   * is on; every other key and case falls through to the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      boolean alert = settings.getBoolean("__SYSTEM_EXIT_ALERT", false);
      if (alert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setMessage(getString(R.string.exit_alert));
        builder.setPositiveButton(getString(R.string.confirm),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the top of the stack before finishing means confirming exit leaves
                // FinallizeActivity as the only screen reached from here.
                Intent aIntent = new Intent(Navigator.this, FinallizeActivity.class);
                aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(aIntent);
                finish();
              }
            });
        builder.show();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Inflates one recent-search row into the given container and wires its clicks according to the
   * entry's type: from/to entries get a train-list action and a ticket action, other types get a
   * single timetable action.
   */
  private void addRecentItem(final SearchHistory sh, ViewGroup view) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    // Inflating with a null root and then adding the view by hand puts the row at the end of the
    // container, so call order sets row order.
    View cur = inflater.inflate(R.layout.card_recent_list_item, null);
    view.addView(cur);

    TextView tv = (TextView) cur.findViewById(R.id.recent_ft_title);
    Button b1 = (Button) cur.findViewById(R.id.recent_ft_button1);
    Button b2 = (Button) cur.findViewById(R.id.recent_ft_button2);

    int type = sh.getType();

    // Types 4 and 0 both hold a from/to pair; onResume groups them the same way when it removes
    // duplicates.
    if (type == 4 || type == 0) {
      tv.setText(sh.getFrom() + "  -  " + sh.getTo());

      View.OnClickListener ocl = new View.OnClickListener() {
        public void onClick(View v) {
          application.getEventTracker().onEvent(Navigator.this, "recent_fromto_click");

          Intent trainsIntent = new Intent(Navigator.this, TrainsView.class);
          Bundle bundle = new Bundle();
          bundle.putBoolean("fromForm", true);
          bundle.putString("from", sh.getFrom());
          bundle.putString("to", sh.getTo());
          trainsIntent.putExtras(bundle);
          startActivity(trainsIntent);
        }
      };

      // The title's grandparent is taken as the whole row, so a tap anywhere on the row does the
      // same as the first button.
      final View parent = (View) tv.getParent().getParent();
      parent.setOnClickListener(ocl);
      b1.setOnClickListener(ocl);
      b2.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          application.getEventTracker().onEvent(Navigator.this, "recent_tickets_click");

          // The ticket screen class comes from the application and may be null, in which case the
          // tap does nothing beyond logging the event.
          Class cls = application.getTicketsViewClass();
          if (cls != null) {
            Intent intent = new Intent(Navigator.this, cls);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("from", sh.getFrom());
            bundle.putString("to", sh.getTo());
            intent.putExtras(bundle);
            startActivity(intent);
          }
        }
      });

    }
    else {
      // For other types, extra 0 picks the "to" label and any other value the "from" label; the
      // same test sets forArrive when the timetable opens.
      final int extra = sh.getExtra();

      tv.setText(sh.getId().toUpperCase() + " "
          + (extra == 0 ? getString(R.string.form_main_to) : getString(R.string.form_main_from))
          + " " + sh.getFrom());

      View.OnClickListener ocl = new View.OnClickListener() {
        public void onClick(View v) {
          application.getEventTracker().onEvent(Navigator.this, "recent_time_click");
          Class cls = application.getTimetableViewClass();
          if (cls != null) {
            Intent intent = new Intent(Navigator.this, cls);
            Bundle bundle = new Bundle();
            // With extra 0 the timetable opens for arrivals at the stored station; for example
            // extra 1 opens it for departures.
            bundle.putBoolean("forArrive", extra == 0);
            bundle.putString("id", sh.getId());
            bundle.putString("station", sh.getFrom());
            intent.putExtras(bundle);
            startActivity(intent);
          }
        }
      };

      final View parent = (View) tv.getParent().getParent();
      parent.setOnClickListener(ocl);
      // These rows have one action, so the first button is removed and the second is relabelled to
      // open the timetable.
      b1.setVisibility(View.GONE);
      b2.setText(R.string.home_btn_time);
      b2.setOnClickListener(ocl);
    }

  }

  /**
   * Undoes the receiver registration made in onCreate; the null check covers a receiver that was
   * never created.
   */
  @Override
  protected void onDestroy() {
    LauncherSupport support = launcherSupport;
    // The helper is read from the field, so onCreate must have run; otherwise this dereference
    // fails.
    if (support.systemMessageReceiver != null) {
      support.activity.unregisterReceiver(support.systemMessageReceiver);
    }
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    application = (Application) getApplication();
    super.onCreate(savedInstanceState);

    // The helper takes its rate and changelog texts from the common library's strings before any
    // dialog can need them.
    launcherSupport = new LauncherSupport(this);
    final LauncherSupport support = launcherSupport;
    support.rateMessage = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_msg);
    support.rateTitle = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_title);
    support.rateYes = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_sure);
    support.rateNo = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_no);
    support.rateLater = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_later);
    support.changelogTitle = support.activity.getString(com.calvinor.android.common.R.string.kit_changelog_title);
    // Only a status listener gets the changelog dialog below, so this flag gates it together with
    // the version check.
    if (support.activity instanceof StatusMessageListener) {
      support.isStatusListener = true;
    }

    // the changelog is shown once after an update, not on the first install
    Activity activity = support.activity;
    // Example: stored 30 and installed 35 stores 35 and shows the changelog; stored 0 stores 35
    // and shows nothing; stored 35 does nothing, so the dialog appears once per upgrade.
    int versionCode = AppUtils.getVersionCode(activity);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    int viewedVersion = prefs.getInt("KEY_CHANGELOG_VERSION_VIEWED", 0);
    boolean showChangelog = false;
    if (viewedVersion < versionCode) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("KEY_CHANGELOG_VERSION_VIEWED", versionCode);
      editor.commit();
      // A stored value of 0 means no version was recorded before, which is how a first install is
      // told apart from an update.
      showChangelog = viewedVersion != 0;
    }
    if (support.isStatusListener && showChangelog) {
      new AlertDialog.Builder(support.activity).setView(com.calvinor.android.common.R.layout.changelog_dialog)
          .setTitle(support.changelogTitle)
          .setPositiveButton(support.activity.getString(android.R.string.ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
          .show();
    }

    // The receiver listens for the system message service's broadcast action and stays registered
    // until onDestroy.
    support.systemMessageReceiver = support.new SystemMessageReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(SystemMessageService.getBroadcastAction(support.application));
    // Registration happens before checkSystemMessage is called, so a broadcast sent in reply to
    // that check can be received.
    support.activity.registerReceiver(support.systemMessageReceiver, filter);
    support.application.checkSystemMessage();
    // The rate prompt is delayed by 1500 ms on the helper's handler instead of being shown
    // straight away during creation.
    support.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        support.showRateDialogIfNeeded();
      }
    }, 1500L);

    // The content view is set only after the helper setup, so every findViewById below depends on
    // this layout.
    setContentView(R.layout.navigation_drawer_content);

    systemTips = (TextView) findViewById(R.id.system_tips);

    cardMsg = findViewById(R.id.card_msg);
    systemMsg = (TextView) findViewById(R.id.system_msg);
    // The message card starts hidden and not clickable; onStatusMessage decides later whether it
    // appears and what a tap does.
    systemMsg.setClickable(false);
    systemMsg.setOnClickListener(null);
    cardMsg.setVisibility(View.GONE);

    View navButton1 = findViewById(R.id.navButton1);
    View navButton2 = findViewById(R.id.navButton2);
    View navButton3 = findViewById(R.id.navButton3);
    View navButton4 = findViewById(R.id.navButton4);
    View navButton5 = findViewById(R.id.navButton5);
    View navButton6 = findViewById(R.id.navButton6);

    navButton1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Navigator.this, MainView.class);
        startActivity(intent);
      }
    });

    navButton2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Navigator.this, TicketsPrepareView.class);
        startActivity(intent);
      }
    });

    navButton3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The timetable class may be null; then the button does nothing.
        Class cls = application.getTimetableViewClass();
        if (cls != null) {
          Intent intent = new Intent(Navigator.this, cls);
          startActivity(intent);
        }
      }
    });

    navButton4.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A remote config flag can switch off the web booking screen, and its description, or a
        // built-in default text, is toasted instead.
        String record = application.getConfigValue("buy_12306_disabled", "false");

        if (record.equals("true")) {
          String showText = application.getConfigValue("buy_12306_disabled_desc", "手机订票暂不可用, 请过后重试或者联系我们");
          Toast.makeText(Navigator.this, showText, Toast.LENGTH_SHORT).show();

        } else {
          Intent intent = new Intent(Navigator.this, Buy12306WebViewActivity.class);
          startActivity(intent);
        }
      }
    });

    // Checks the disabled text before the URL: any non-empty disabled text blocks the news screen
    // even when a URL is set.
    navButton5.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String newsUrl = application.getConfigValue("train_news_url", "");
        String disabledText = application.getConfigValue("train_news_disabled_text", "");

        if (!TextUtils.isEmpty(disabledText)) {
          Toast.makeText(Navigator.this, disabledText, Toast.LENGTH_SHORT).show();
          return;
        }

        if (!TextUtils.isEmpty(newsUrl)) {
          Intent intent = new Intent(Navigator.this, NewsView.class);
          intent.putExtra("title", getString(R.string.home_btn_news));
          intent.putExtra("url", newsUrl);
          startActivity(intent);

        } else {
          // An empty URL gives one toast before any status message has arrived and another after,
          // using statusReceived.
          Toast.makeText(Navigator.this,
              statusReceived ? R.string.info_not_get_2 : R.string.info_not_get, Toast.LENGTH_SHORT)
              .show();
        }
      }
    });

    navButton6.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Navigator.this, StationsView.class);
        startActivity(intent);
      }
    });
  }

  /**
   * Rebuilds the favourite card, the recent cards and the date line on every resume, so changes
   * made on other screens show up when the user comes back.
   */
  @Override
  protected void onResume() {
    super.onResume();

    List<SearchHistory> all = application.getSearchHistories();
    List<String> trainIds = new ArrayList<String>();
    List<SearchHistory> ftList = new ArrayList<SearchHistory>();
    List<String> keysList = new ArrayList<String>();
    List<String> favTrainIds = new ArrayList<String>();

    // Favourite ids are kept in list order; empty ids are skipped so they never fill a slot.
    for (FavTrains.FavTrain elem : application.getFavTrains().getTrains()) {
      String id = elem.getId();
      if (!TextUtils.isEmpty(id)) {
        favTrainIds.add(id);
      }
    }

    // One pass splits the histories: type 1 ids go to the recent-id strip, types 4 and 0 and type
    // 8 go to the list of rows, and other types are ignored.
    for (final SearchHistory sh : all) {
      int type = sh.getType();

      if (type == 1) {
        String id = sh.getId();
        if (!TextUtils.isEmpty(id)) {
          // Keeps only the first occurrence of each id, so the strip shows distinct trains in
          // history order.
          if (!trainIds.contains(id)) {
            trainIds.add(id);
          }
        }
      }

      // The from-to key removes duplicate routes even when the entries are different objects; for
      // example two Beijing-Shanghai searches give one row.
      if (type == 4 || type == 0) {
        String key = sh.getFrom() + "-" + sh.getTo();

        if (!keysList.contains(key)) {
          if (!ftList.contains(sh)) {
            ftList.add(sh);
          }
          keysList.add(key);
        }
      } else if (type == 8) {
        if (!ftList.contains(sh)) {
          ftList.add(sh);
        }
      }

    }

    boolean hasRecentItem = false;

    // fav
    final View cardFav = findViewById(R.id.card_fav);
    final View favButton = findViewById(R.id.favButton);
    final View favIdContainer = findViewById(R.id.favIdContainer);
    final View favIdSep = findViewById(R.id.favIdSep);
    final TextView fav1 = (TextView) findViewById(R.id.favId1Text);
    final TextView fav2 = (TextView) findViewById(R.id.favId2Text);
    final TextView fav3 = (TextView) findViewById(R.id.favId3Text);
    final TextView fav4 = (TextView) findViewById(R.id.favId4Text);
    favIdContainer.setVisibility(View.GONE);
    favIdSep.setVisibility(View.GONE);

    favButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Navigator.this, FavsView.class);
        startActivity(intent);
      }
    });

    // Up to four favourites are shown; the card is hidden when there are none, and extra ids
    // beyond four are not shown here.
    int ftc = favTrainIds.size();
    if (ftc == 0) {
      cardFav.setVisibility(View.GONE);
    } else {
      cardFav.setVisibility(View.VISIBLE);
      favIdContainer.setVisibility(View.VISIBLE);
      favIdSep.setVisibility(View.VISIBLE);

      ((View) fav1.getParent()).setVisibility(View.GONE);
      ((View) fav2.getParent()).setVisibility(View.GONE);
      ((View) fav3.getParent()).setVisibility(View.GONE);
      ((View) fav4.getParent()).setVisibility(View.GONE);

      // Each slot's click listener captures its own final id, so tapping a slot opens details for
      // the train shown in it.
      final String favId = favTrainIds.get(0);
      fav1.setText(favId);
      ((View) fav1.getParent()).setVisibility(View.VISIBLE);
      ((View) fav1.getParent()).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          application.getEventTracker().onEvent(Navigator.this, "fav_id_click");
          Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
          Bundle bundle = new Bundle();
          bundle.putBoolean("fromForm", true);
          bundle.putString("id", favId);
          intent.putExtras(bundle);
          startActivity(intent);
        }
      });

      if (ftc > 1) {
        final String favId2 = favTrainIds.get(1);
        fav2.setText(favId2);
        ((View) fav2.getParent()).setVisibility(View.VISIBLE);
        ((View) fav2.getParent()).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            application.getEventTracker().onEvent(Navigator.this, "fav_id_click");
            Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("id", favId2);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
      }

      if (ftc > 2) {
        final String favId3 = favTrainIds.get(2);
        fav3.setText(favId3);
        ((View) fav3.getParent()).setVisibility(View.VISIBLE);
        ((View) fav3.getParent()).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            application.getEventTracker().onEvent(Navigator.this, "fav_id_click");
            Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("id", favId3);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
      }

      if (ftc > 3) {
        final String favId4 = favTrainIds.get(3);
        fav4.setText(favId4);
        ((View) fav4.getParent()).setVisibility(View.VISIBLE);
        ((View) fav4.getParent()).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            application.getEventTracker().onEvent(Navigator.this, "fav_id_click");
            Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("id", favId4);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
      }
    }

    // recent
    View b0 = findViewById(R.id.recentButton);
    final View idC = findViewById(R.id.recentIdContainer);
    final View idSep = findViewById(R.id.recentIdSep);
    final TextView id1 = (TextView) findViewById(R.id.recentId1Text);
    final TextView id2 = (TextView) findViewById(R.id.recentId2Text);
    final TextView id3 = (TextView) findViewById(R.id.recentId3Text);
    final TextView id4 = (TextView) findViewById(R.id.recentId4Text);

    b0.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Navigator.this, RecentView.class);
        startActivity(intent);
      }
    });

    // The id strip starts hidden on every resume and is shown again only when there is at least
    // one recent id.
    idC.setVisibility(View.GONE);
    idSep.setVisibility(View.GONE);

    // Up to four distinct recent ids are shown the same way as the favourites; any slot without an
    // id stays hidden.
    int c = trainIds.size();
    if (c > 0) {
      hasRecentItem = true;

      idC.setVisibility(View.VISIBLE);
      idSep.setVisibility(View.VISIBLE);

      ((View) id1.getParent()).setVisibility(View.GONE);
      ((View) id2.getParent()).setVisibility(View.GONE);
      ((View) id3.getParent()).setVisibility(View.GONE);
      ((View) id4.getParent()).setVisibility(View.GONE);

      final String recentId = trainIds.get(0);
      id1.setText(recentId);
      ((View) id1.getParent()).setVisibility(View.VISIBLE);
      ((View) id1.getParent()).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          application.getEventTracker().onEvent(Navigator.this, "recent_id_click");
          Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
          Bundle bundle = new Bundle();
          bundle.putBoolean("fromForm", true);
          bundle.putString("id", recentId);
          intent.putExtras(bundle);
          startActivity(intent);
        }
      });

      if (c > 1) {
        final String recentId2 = trainIds.get(1);
        id2.setText(recentId2);
        ((View) id2.getParent()).setVisibility(View.VISIBLE);
        ((View) id2.getParent()).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            application.getEventTracker().onEvent(Navigator.this, "recent_id_click");
            Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("id", recentId2);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
      }

      if (c > 2) {
        final String recentId3 = trainIds.get(2);
        id3.setText(recentId3);
        ((View) id3.getParent()).setVisibility(View.VISIBLE);
        ((View) id3.getParent()).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            application.getEventTracker().onEvent(Navigator.this, "recent_id_click");
            Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("id", recentId3);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
      }

      if (c > 3) {
        final String recentId4 = trainIds.get(3);
        id4.setText(recentId4);
        ((View) id4.getParent()).setVisibility(View.VISIBLE);
        ((View) id4.getParent()).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            application.getEventTracker().onEvent(Navigator.this, "recent_id_click");
            Intent intent = new Intent(Navigator.this, TrainDetailsView.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("id", recentId4);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
      }
    }

    ViewGroup vg = (ViewGroup) findViewById(R.id.recentFtContainer);
    // Rows from the previous resume are removed first; without this each resume would append
    // another copy.
    vg.removeAllViews();
    vg.setVisibility(View.GONE);
    c = ftList.size();

    if (c > 0) {
      hasRecentItem = true;
      vg.setVisibility(View.VISIBLE);

      // At most three rows are added, in history order, through addRecentItem.
      addRecentItem(ftList.get(0), vg);

      if (c > 1) {
        addRecentItem(ftList.get(1), vg);
      }
      if (c > 2) {
        addRecentItem(ftList.get(2), vg);
      }
    }

    // The "nothing recent" placeholder shows only when both the id strip and the row list are
    // empty.
    findViewById(R.id.recentNoContainer).setVisibility(hasRecentItem ? View.GONE : View.VISIBLE);

    Calendar cal = Calendar.getInstance();
    LunarDate cn = new LunarDate(cal);
    String todayStr = dateFormat.format(cal.getTime());

    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives an index from 0
    // to 6 into weekdayNames.
    int w = cal.get(Calendar.DAY_OF_WEEK);
    String wUS = "周" + weekdayNames[w - 1];

    String cnUS = "(" + cn.toLunarString() + ")";
    String sSender = "今天是" + todayStr + wUS + "";

    // The booking window defaults to 20 days; any parse failure keeps that default.
    int p = 20;
    try {
      String pValue = application.getConfigValue("buy_pre_days", "20");
      p = Integer.parseInt(pValue);
    } catch (Exception e) {}

    // Zero or negative config values also fall back to 20.
    p = p <= 0 ? 20 : p;
    // Today counts as the first day of the window, so 20 days ends 19 days ahead; for example from
    // 1 March the last bookable day is 20 March.
    p = p - 1;

    // This moves the same Calendar forward, so everything after this line reads the last bookable
    // day, not today.
    cal.add(Calendar.DATE, p);
    LunarDate realCn = new LunarDate(cal);

    // The final text is today's date and weekday followed by the last bookable date, weekday and
    // lunar date; the lunar date of today is computed but not added to the text.
    String realTodayStr = ticketDateFormat.format(cal.getTime());
    String realW = "周" + weekdayNames[cal.get(Calendar.DAY_OF_WEEK) - 1];
    String realCnUS = ", 农历\u200b" + realCn.toLunarString();
    String sSender2 = "网络可预订\u200b" + realTodayStr + realW;

    String sSender3 = ", " + sSender2 + realCnUS + "的票";

    sSender = sSender + sSender3;

    systemTips.setText(sSender);
  }

  /**
   * Runs on every start, not only on creation, so the feedback sync and station update below
   * repeat each time the screen becomes visible.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Feedback sync is on unless the config value is set to something other than "true".
    String record = application.getConfigValue("use_feedback_umeng", "true");

    if (record != null && record.equals("true")) {
      MyFeedbackAgent fa = new MyFeedbackAgent(this, FeedbackView.class);
      fa.sync();
    }

    Handler h = new Handler();
    // The station code update is posted one second later instead of running inside onStart.
    h.postDelayed(new Runnable() {

      @Override
      public void run() {
        StationCodes.getInstance(Navigator.this).update(Navigator.this);
      }
    }, 1000);
  }

  /**
   * Updates the message card from a status message: an update notice when the server reports a
   * newer version, otherwise the plain message, and the card is hidden when that is blank.
   */
  @Override
  public void onStatusMessage(final StatusMessage message) {
    // Set before any other work so that the news button knows a status has arrived even when this
    // message shows nothing.
    statusReceived = true;

    String msg = message.message;
    String updateMessage = message.updateMessage;
    final String pageUrl = message.pageURL;

    String m2 = getResources().getString(R.string.default_update_message);
    // A blank update message falls back to the built-in default update text.
    m2 = TextUtil.isBlank(updateMessage) ? m2 : updateMessage;

    // An update is shown only when the reported version code is strictly greater than the
    // installed one; an equal code shows the plain message instead.
    boolean update = message.versionCode > AppUtils.getVersionCode(application);
    final String puRl = pageUrl;
    // Any listener left from an earlier message is cleared first, so a tap never acts on stale
    // content.
    systemMsg.setOnClickListener(null);
    int color = getResources().getColor(R.color.dim_foreground_dark_inverse);
    if (update) {

      Spanned html = DeviceUtils.fromHtml(this, m2,
          DeviceUtils.dipToPixels(this, 14), color);

      URLSpan[] uu = html.getSpans(0, html.length(), URLSpan.class);
      // Each link gets an extra span whose draw state turns underlining off, so links are shown by
      // colour only.
      for (URLSpan u : uu) {
        ((Spannable) html).setSpan(new UnderlineSpan() {
          public void updateDrawState(TextPaint tp) {
            tp.setUnderlineText(false);
          }
        }, html.getSpanStart(u), html.getSpanEnd(u), 0);
      }

      // Only a message with exactly one non-empty link has that link's target replaced; with zero
      // or several links the spans stay as they are.
      if (uu != null) {
        if (uu.length == 1) {
          URLSpan u = uu[0];

          if (!TextUtils.isEmpty(u.getURL())) {

            // point the single link at a dummy target so the click listener handles it
            Field field;
            try {
              field = URLSpan.class.getDeclaredField("mURL");
              field.setAccessible(true);
              String uuuu = this.getPackageName() + "://-1/empty";
              field.set(u, uuuu);
            } catch (Exception e) {}

          }
        }
      }


      // In update mode a tap opens the message's page URL, not the link in the text, and cancels
      // the system message notification.
      systemMsg.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(puRl));
          startActivity(intent);

          NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          // The notification id comes from the service, so this cancels the notification that
          // service posted.
          nM.cancel(SystemMessageService.getNotificationId(Navigator.this));
        }
      });
      systemMsg.setText(html);
      systemMsg.setLinkTextColor(getResources().getColor(R.color.link_color));
      systemMsg.setTextColor(color);

      if (cardMsg != null) {
        cardMsg.setVisibility(View.VISIBLE);
      }
    }

    else {
      // In the plain branch a blank message hides the card; otherwise the text is shown whether or
      // not it has links.
      if (!TextUtil.isBlank(msg)) {
        systemMsg.setOnClickListener(null);
        Spanned html = DeviceUtils.fromHtml(this, msg, DeviceUtils.dipToPixels(
            this, 14), color);
        URLSpan[] uu = html.getSpans(0, html.length(), URLSpan.class);
        for (URLSpan u : uu) {
          ((Spannable) html).setSpan(new UnderlineSpan() {
            public void updateDrawState(TextPaint tp) {
              tp.setUnderlineText(false);
            }
          }, html.getSpanStart(u), html.getSpanEnd(u), 0);
        }

        // Only a message with exactly one link gets special handling; with several links the card
        // has no tap action.
        URLSpan u = uu.length == 1 ? uu[0] : null;

        if (u != null) {
          // The link's URL is copied before the reflective rewrite below, so the click listener
          // still opens the first URL even after the span's own target is replaced.
          final String uuu = u.getURL();

          if (!TextUtils.isEmpty(uuu)) {
            try {
              Field field = URLSpan.class.getDeclaredField("mURL");
              field.setAccessible(true);
              String uuuu = this.getPackageName() + "://-1/empty";
              field.set(u, uuuu);
            } catch (Exception e) {}


            // If the reflective rewrite fails the error is ignored and the listener is still set
            // up with the saved URL.
            systemMsg.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {

                Intent dialIntent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(uuu);

                dialIntent.setData(data);
                startActivity(dialIntent);
              }
            });

          }
        }

        systemMsg.setText(html);
        systemMsg.setLinkTextColor(getResources().getColor(R.color.link_color));
        systemMsg.setTextColor(color);

        if (cardMsg != null) {
          cardMsg.setVisibility(View.VISIBLE);
        }

      } else {
        // Clears text and listener together so a hidden card keeps nothing from an earlier
        // message.
        systemMsg.setOnClickListener(null);
        systemMsg.setTextColor(color);
        systemMsg.setText("");
        if (cardMsg != null) {
          cardMsg.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Adds the dashboard menu, then lets the base class add or adjust its own items.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.dashboard, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Handles settings and feedback here and returns true for them; any other item goes to the base
   * class, whose result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
    case R.id.menu_settings:
      Intent intent = new Intent(this, PreferenceView.class);
      startActivity(intent);
      break;
    case R.id.menu_feedback:
      application.openFeedback(Navigator.this);
      break;
    default:
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

}
