/*
 * Builds the home screen and keeps it current. onCreate sets up launcher support (rating and
 * changelog texts, the changelog marker, a status broadcast receiver, a delayed launch task) and
 * wires the six navigation buttons. onResume rebuilds the favorites card, the recent-train and
 * recent-route cards and the date line from application data each time the screen returns. Status
 * broadcasts reach onStatusMessage, which fills or hides the message card. The receiver registered
 * in onCreate is unregistered in onDestroy, so the two must stay paired.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.FavTrains;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.utils.BlankChecks;
import com.calvinor.android.atrain.utils.LunarDate;
import com.calvinor.android.common.Activity;
import com.calvinor.android.common.LauncherSupport;
import com.calvinor.android.common.StatusMessage;
import com.calvinor.android.common.StatusMessageListener;
import com.calvinor.android.common.SystemMessageService;
import com.calvinor.android.common.util.DeviceInfo;
import com.calvinor.android.common.util.DisplayUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeActivity extends BaseActivity implements StatusMessageListener{
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to the first entry.
	 */
	private static final String[] weekdayNames = new String[]{"日", "一", "二", "三", "四", "五", "六"};
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日");
	/**
	 * Same month-day pattern as dateFormat but with zero-width spaces between the parts, which
	 * give the ticket text break points without any visible gap.
	 */
	private static final SimpleDateFormat ticketDateFormat = new SimpleDateFormat("M\u200b月\u200bd\u200b日");
	Application application;
	LauncherSupport launcherSupport;
	TextView systemTips;
	View cardMsg;
    TextView systemMsg;
    /**
     * Set to true by onStatusMessage; nothing in this class resets it.
     */
    boolean messageReceived = false;
	/**
	 * Only the first back press of a key repeat is intercepted. When the exit-alert preference is
	 * on, a confirm dialog is shown and the key is consumed; otherwise the superclass handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to false, so when the preference has never been stored the back key goes
			// straight to the superclass.
			boolean exitAlert = sharedPreferences.getBoolean("__SYSTEM_EXIT_ALERT", false);
			if(exitAlert) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.setMessage(getString(R.string.exit_alert));
				builder.setPositiveButton(getString(R.string.confirm),
						new HomeFinalizeDialogListener(this));
				builder.show();
				handled = true;
			}
		}
		// Short-circuit: when the dialog was shown, super.onKeyDown is not called, so the default
		// back handling is skipped.
		return handled || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Inflates one history row into parent and wires it by type. Types 4 and 0 are route searches
	 * that show "from - to": the row and the first button use the route listener, and the second
	 * button uses the tickets listener. Any other type is treated as a timetable lookup that shows
	 * the id, a direction word and the station, with the first button hidden.
	 */
	private void addHistoryCard(SearchHistory searchHistory, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root and only then added to parent, so the item's root layout
        // attributes are not resolved against parent.
        View ftListLayout = layoutInflater.inflate(R.layout.card_recent_list_item, null);
        parent.addView(ftListLayout);
        final TextView ftListTitle = (TextView) ftListLayout.findViewById(R.id.recent_ft_title);
        final Button fromButton = (Button) ftListLayout.findViewById(R.id.recent_ft_button1);
        final Button toButton = (Button) ftListLayout.findViewById(R.id.recent_ft_button2);
        final int type = searchHistory.getType();
        if(type == 4 || type == 0) {//tickets
        	ftListTitle.setText(searchHistory.getFrom() + "  -  " + searchHistory.getTo());
        	final RecentFromToClickListener recentFromToClickListener = new RecentFromToClickListener(this, searchHistory);
        	((View)ftListTitle.getParent().getParent()).setOnClickListener(recentFromToClickListener);
        	fromButton.setOnClickListener(recentFromToClickListener);
        	toButton.setOnClickListener(new RecentTicketsClickListener(this, searchHistory));
        } else {//time
        	// The extra value picks the direction label: 0 shows the "to" string and any other
        	// value the "from" string. The same value is passed on to the click listener.
        	final int stopType = searchHistory.getExtra();
        	// getId() must be non-null here, because toUpperCase is called on it directly.
        	ftListTitle.setText(searchHistory.getId().toUpperCase() + " "+(stopType == 0? 
        			getString(R.string.form_main_to):getString(R.string.form_main_from)) + " " + searchHistory.getFrom());
        	final RecentTimeClickListener recentTimeClickListener = new RecentTimeClickListener(this, stopType, searchHistory);
        	((View)ftListTitle.getParent().getParent()).setOnClickListener(recentTimeClickListener);
        	fromButton.setVisibility(View.GONE);
        	toButton.setText(R.string.home_btn_time);
        	toButton.setOnClickListener(recentTimeClickListener);
        }
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is created and registered together in onCreate, so a non-null receiver
		// means there is a registration to undo.
		if (launcherSupport.systemMessageReceiver != null) {
			launcherSupport.activity.unregisterReceiver(launcherSupport.systemMessageReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		application = (Application)getApplication();
		super.onCreate(savedInstanceState);
		launcherSupport = new LauncherSupport(this);
		// The rating and changelog dialog texts come from the shared library's resources, not from
		// this app's.
		launcherSupport.rateMessage = launcherSupport.activity.getString(com.calvinor.android.common.R.string.kit_rate_msg);
		launcherSupport.rateTitle = launcherSupport.activity.getString(com.calvinor.android.common.R.string.kit_rate_title);
		launcherSupport.rateSureText = launcherSupport.activity.getString(com.calvinor.android.common.R.string.kit_rate_sure);
		launcherSupport.rateNoText = launcherSupport.activity.getString(com.calvinor.android.common.R.string.kit_rate_no);
		launcherSupport.rateLaterText = launcherSupport.activity.getString(com.calvinor.android.common.R.string.kit_rate_later);
		launcherSupport.changelogTitle = launcherSupport.activity.getString(com.calvinor.android.common.R.string.kit_changelog_title);
		// Always true here, because HomeActivity implements StatusMessageListener; the flag is
		// stored on launcherSupport.
		if (launcherSupport.activity instanceof StatusMessageListener) {
			launcherSupport.isStatusMessageListener = true;
		}
		Activity activity = launcherSupport.activity;
		int versionCode = DeviceInfo.getVersionCode(activity);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// mark the changelog of the installed version as viewed
		if (preferences.getInt("KEY_CHANGELOG_VERSION_VIEWED", 0) < versionCode) {
			// Written only when the stored value is lower. For example, stored 0 with installed
			// version 42 stores 42, while an equal or higher stored value is left alone. commit
			// writes synchronously.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("KEY_CHANGELOG_VERSION_VIEWED", versionCode);
			editor.commit();
		}
		// Inner-class receiver tied to launcherSupport. It is registered below for the status
		// action and unregistered in onDestroy.
		launcherSupport.systemMessageReceiver = launcherSupport.new SystemMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SystemMessageService.getStatusAction(launcherSupport.application));
		launcherSupport.activity.registerReceiver(launcherSupport.systemMessageReceiver, filter);
		launcherSupport.application.showUpdateNotification();
		// The launch task runs 1.5 seconds after creation on launcherSupport's handler.
		launcherSupport.handler.postDelayed(new LauncherSupport.DelayedLaunchTask(launcherSupport), 1500L);
		// The content view is set only after the launcher setup, and every findViewById below
		// depends on it.
		setContentView(R.layout.navigation_drawer_content);
		 
		systemTips = (TextView)findViewById(R.id.system_tips);
		this.cardMsg = findViewById(R.id.card_msg);
		this.systemMsg = (TextView)findViewById(R.id.system_msg);
		// The message card starts hidden and unclickable; onStatusMessage later decides whether it
		// shows and what a tap does.
		this.systemMsg.setClickable(false);
		this.systemMsg.setOnClickListener(null);
		this.cardMsg.setVisibility(View.GONE);
		View navButton1  = findViewById(R.id.navButton1);
		View navButton2  = findViewById(R.id.navButton2);
		View navButton3  = findViewById(R.id.navButton3);
		View navButton4  = findViewById(R.id.navButton4);
		View navButton5  = findViewById(R.id.navButton5);
		View navButton6  = findViewById(R.id.navButton6);
		navButton1.setOnClickListener(new TrainsPrepareClickListener(this));
		navButton2.setOnClickListener(new TicketsPrepareClickListener(this));
		navButton3.setOnClickListener(new TimeQueryClickListener(this));
		navButton4.setOnClickListener(new BuyOffline12306ClickListener(this));
		navButton5.setOnClickListener(new TrainNewsClickListener(this));
		navButton6.setOnClickListener(new StationsClickListener(this));
		// Config values are strings. Only exactly "true" enables the extra about text, and a
		// missing value defaults to "false".
		boolean aboutWechat = application.getConfig("about_wechat", "false").equals("true");
		TextView systemAboutMsg = (TextView)findViewById(R.id.system_about_msg);
		// The about line always starts with the installed version name; one extra sentence is
		// appended when the flag is set.
		String about = "您目前的版本是" + DeviceInfo.getVersionName(application);
		if(aboutWechat) {
			about += ", 可以关注猜火车App微信号: [img src=wechat/] example_app 给我们留言反馈建议。"; 
		}
		systemAboutMsg.setText(about);
		HomeHelpClickListener homeHelpClickListener = new HomeHelpClickListener(HomeActivity.this);
		systemAboutMsg.setOnClickListener(homeHelpClickListener);
	}

	/**
	 * Rebuilds every card from current application data on each resume, so changes made on other
	 * screens show up on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		List<SearchHistory> searchHistories = application.getSearchHistories();
		List<String> recentIds = new ArrayList<String>();
		List<SearchHistory> ftList = new ArrayList<SearchHistory>();
		List<String> froms = new ArrayList<String>();
		List<String> favIds = new ArrayList<String>();
		
		FavTrains favTrains = application.getFavTrains();
		List<FavTrains.FavTrain> trains = favTrains.getTrains();
		// Only favorites with a non-empty id are collected, in the order the favorites list
		// returns them.
		for(FavTrains.FavTrain train : trains){
			final String id = train.getId();
			if(!TextUtils.isEmpty(id)) {//favIds
				favIds.add(id);
			}
		}
		
		// One pass over the history fills two lists: distinct train ids from type 1 entries, and
		// route and time entries for the history rows. History order is kept, and later only the
		// first few entries are shown.
		for(SearchHistory searchHistory : searchHistories){
			final int type = searchHistory.getType();
			if(type == 1) {//ids
				final String id = searchHistory.getId();
				// Keeps the first occurrence of each non-empty id; for example, ids G1, D2, G1
				// give [G1, D2].
				if(!TextUtils.isEmpty(id) && !recentIds.contains(id)) {//recentIds
					recentIds.add(id);
				}
			}
			// Only types 4, 0 and 8 feed the row list; a type 1 entry has already contributed its
			// id above.
			if(type != 4 && type != 0 && type != 8) {//ft
				continue;
			}
			if(type == 4 || type == 0) {//ft
				// Routes are deduplicated by their from-to text. A→B seen as type 4 and later as
				// type 0 appears once, as the first entry seen, while B→A stays separate.
				final String ftKey = searchHistory.getFrom() + "-" + searchHistory.getTo();
				if(!froms.contains(ftKey)) {
					if(!ftList.contains(searchHistory)) {
						ftList.add(searchHistory);
					}
					froms.add(ftKey);
				}
			} else {//time
				// Type 8 entries have no text key and are deduplicated only by ftList.contains,
				// which depends on SearchHistory.equals.
				if(!ftList.contains(searchHistory)) {
					ftList.add(searchHistory);
				}
			}
		}
		
		
		//fav
		final View cardFav = findViewById(R.id.card_fav);
		final View favButton  = findViewById(R.id.favButton);
		final View favIdContainer  = findViewById(R.id.favIdContainer);
		final View favIdSep  = findViewById(R.id.favIdSep);
		final TextView favIdText1  = (TextView)findViewById(R.id.favId1Text);
		final TextView favIdText2  = (TextView)findViewById(R.id.favId2Text);
		final TextView favIdText3  = (TextView)findViewById(R.id.favId3Text);
		final TextView favIdText4  = (TextView)findViewById(R.id.favId4Text);
		// Container and separator are reset to hidden before deciding, because the same views are
		// reused on every resume.
		favIdContainer.setVisibility(View.GONE);
		favIdSep.setVisibility(View.GONE);
		favButton.setOnClickListener(new FavsClickListener(this));
		int groupSize = favIds.size();
		// With no favorites the whole card is hidden. Otherwise up to four slots are filled in
		// order; for example, three favorites fill slots 1–3 and leave slot 4 hidden.
		if(groupSize == 0) {
			cardFav.setVisibility(View.GONE);
		} else {
			cardFav.setVisibility(View.VISIBLE);
			favIdContainer.setVisibility(View.VISIBLE);
			favIdSep.setVisibility(View.VISIBLE);
			((View)favIdText1.getParent()).setVisibility(View.GONE);
			((View)favIdText2.getParent()).setVisibility(View.GONE);
			((View)favIdText3.getParent()).setVisibility(View.GONE);
			((View)favIdText4.getParent()).setVisibility(View.GONE);
			final String k1 = favIds.get(0);
			favIdText1.setText(k1);
			((View)favIdText1.getParent()).setVisibility(View.VISIBLE);
			((View)favIdText1.getParent()).setOnClickListener(new HomeFavClickListener(this, k1));
			if(groupSize > 1) {
				final String k2 = favIds.get(1);
				favIdText2.setText(k2);
				((View)favIdText2.getParent()).setVisibility(View.VISIBLE);
				((View)favIdText2.getParent()).setOnClickListener(new HomeFavClickListener2(this, k2));
			} 
			if(groupSize > 2) {
				final String k3 = favIds.get(2);
				favIdText3.setText(k3);
				((View)favIdText3.getParent()).setVisibility(View.VISIBLE);
				((View)favIdText3.getParent()).setOnClickListener(new HomeFavClickListener3(this, k3));
			}
			if(groupSize > 3) {
				final String k4 = favIds.get(3);
				favIdText4.setText(k4);
				((View)favIdText4.getParent()).setVisibility(View.VISIBLE);
				((View)favIdText4.getParent()).setOnClickListener(new HomeFavClickListener4(this, k4));
			}
		}
		
		//recent
		final View cardRecent = findViewById(R.id.card_recent);
		final View recentButton  = findViewById(R.id.recentButton);
		final View recentIdContainer  = findViewById(R.id.recentIdContainer);
		final View recentIdSep  = findViewById(R.id.recentIdSep);
		final TextView recentIdText1  = (TextView)findViewById(R.id.recentId1Text);
		final TextView recentIdText2  = (TextView)findViewById(R.id.recentId2Text);
		final TextView recentIdText3  = (TextView)findViewById(R.id.recentId3Text);
		final TextView recentIdText4  = (TextView)findViewById(R.id.recentId4Text);
		// Unlike the favorites card, the recent card itself is never hidden here; its empty state
		// is the placeholder view set further down.
		recentButton.setOnClickListener(new HomeRecentClickListener(this));
		recentIdContainer.setVisibility(View.GONE);
		recentIdSep.setVisibility(View.GONE);
		int recentSize = recentIds.size();
		boolean recentIdsEmpty = recentSize <= 0;
		if(!recentIdsEmpty) {
			recentIdContainer.setVisibility(View.VISIBLE);
			recentIdSep.setVisibility(View.VISIBLE);
			((View)recentIdText1.getParent()).setVisibility(View.GONE);
			((View)recentIdText2.getParent()).setVisibility(View.GONE);
			((View)recentIdText3.getParent()).setVisibility(View.GONE);
			((View)recentIdText4.getParent()).setVisibility(View.GONE);
			// Recent ids fill up to four slots the same way as favorites; ids past the fourth are
			// not shown.
			final String k1 = recentIds.get(0);
			recentIdText1.setText(k1);
			((View)recentIdText1.getParent()).setVisibility(View.VISIBLE);
			((View)recentIdText1.getParent()).setOnClickListener(new HomeRecentTrainClickListener(this, k1));
			if(recentSize > 1) {
				final String k2 = recentIds.get(1);
				recentIdText2.setText(k2);
				((View)recentIdText2.getParent()).setVisibility(View.VISIBLE);
				((View)recentIdText2.getParent()).setOnClickListener(new HomeRecentTrainClickListener2(this, k2));
			} 
			if(recentSize > 2) {
				final String k3 = recentIds.get(2);
				recentIdText3.setText(k3);
				((View)recentIdText3.getParent()).setVisibility(View.VISIBLE);
				((View)recentIdText3.getParent()).setOnClickListener(new HomeRecentTrainClickListener3(this, k3));
			}
			if(recentSize > 3) {
				final String k4 = recentIds.get(3);
				recentIdText4.setText(k4);
				((View)recentIdText4.getParent()).setVisibility(View.VISIBLE);
				((View)recentIdText4.getParent()).setOnClickListener(new RecentIdClickListener(this, k4));
			}
		}
		
		int ftSize = ftList.size();
		boolean ftListEmpty = ftSize <= 0;
		ViewGroup recentFtContainer = (ViewGroup)findViewById(R.id.recentFtContainer);
		// removeAllViews is needed because addHistoryCard only appends; without it, rows would
		// pile up on each resume.
		recentFtContainer.removeAllViews();
		recentFtContainer.setVisibility(View.GONE);
		// At most three history rows are added: the first three entries of ftList.
		if(!ftListEmpty) {
			recentFtContainer.setVisibility(View.VISIBLE);
			addHistoryCard(ftList.get(0), recentFtContainer);
			if(ftSize > 1) {
	        	addHistoryCard(ftList.get(1), recentFtContainer);
	        }
			if(ftSize > 2) {
	        	addHistoryCard(ftList.get(2), recentFtContainer);
	        }
		}
		
		View recentNoContainer = findViewById(R.id.recentNoContainer);
		// The placeholder shows only when there are neither recent ids nor history rows.
		recentNoContainer.setVisibility((!ftListEmpty || !recentIdsEmpty)? View.GONE:View.VISIBLE);
		
		//Date & Time
		Calendar calendar = Calendar.getInstance();
		// Today's lunar date is taken from the calendar before the calendar is advanced below.
		LunarDate lunarDate = new LunarDate(calendar);
		String formated = dateFormat.format(calendar.getTime());
    	int weekday = calendar.get(Calendar.DAY_OF_WEEK);
    	// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a valid index into
    	// weekdayNames.
    	String weekdayName = "周"+weekdayNames[weekday - 1];
    	String lunar = "("+lunarDate.getLunarText()+")";
    	String todayMsgSpan = "今天是" + formated + weekdayName;

		int preDay = 20;
		// The advance window comes from config; an unparseable or non-positive value falls back to
		// 20.
		try{preDay = Integer.parseInt(application.getConfig("buy_pre_days", "20"));}catch (Exception ignored){}
		if(preDay <= 0){preDay = 20;}
		// With 20, the calendar moves 19 days ahead, so today plus 19 days spans 20 days counting
		// today. On the 1st of a month, the text names the 20th.
		preDay = preDay - 1;
		// calendar is changed in place here, so every line after this one describes the last
		// bookable day, not today.
		calendar.add(Calendar.DATE, preDay);
		LunarDate preLunarDate = new LunarDate(calendar);
		formated = ticketDateFormat.format(calendar.getTime());
    	weekday = calendar.get(Calendar.DAY_OF_WEEK);
    	weekdayName = "周"+weekdayNames[weekday - 1];
    	String preLunar = ", 农历\u200b"+preLunarDate.getLunarText();
    	String ticketMsgSpan = ("网络可预订"+"\u200b" + formated + weekdayName);
    	String bottomMsgSpan = ", "+ ticketMsgSpan + preLunar + "的票";
    	// The final line is today's date and weekday, followed by the last bookable date, its
    	// weekday and its lunar date.
    	systemTips.setText(
    			todayMsgSpan + 
    					bottomMsgSpan);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The start task runs one second after every onStart, on a new Handler bound to the
		// calling thread's looper.
		new Handler().postDelayed(new DelayedStartTask(this), 1000);
	}
    
    /**
     * Renders a status message in one of three ways. It shows an update prompt when the message's
     * version code is newer than the installed one, a plain message when the text is not blank,
     * and otherwise clears and hides the card.
     */
    @Override
    final public void onStatusMessage(StatusMessage statusMessage) {
    	messageReceived = true;
        final String message = statusMessage.message;
        final String buttonText = statusMessage.updateMessage;
        final String pageURL = statusMessage.pageURL;
        final String defaultButtonText = getResources().getString(R.string.default_update_message);
        // A blank update text falls back to the default update string resource.
        final String updateMessage = BlankChecks.isBlank(buttonText) ? defaultButtonText : buttonText;
        final int versionCode = statusMessage.versionCode;
        // Only a strictly newer version counts as an update. For example, 43 against an installed
        // 42 is an update, while an equal version falls through to the plain-message branch.
        final boolean isUpdate = versionCode > DeviceInfo.getVersionCode(HomeActivity.this.application);
		systemMsg.setOnClickListener(null);
		// The text color defaults to a resource and is replaced by refText's default color when
		// that view exists in the layout.
		int c = getResources().getColor(R.color.dim_foreground_dark_inverse);
		TextView refText = (TextView)findViewById(R.id.refText);
		if(refText != null) {
			c = refText.getTextColors().getDefaultColor();
		}
        if(isUpdate) {//update
        	// The text is parsed as HTML with images sized to 14 dp, and the chosen color is
        	// passed along.
        	Spanned updateMsgSpan = DisplayUtils.fromHtmlWithImages(this, updateMessage, DisplayUtils.dpToPx(this, 14), c);
		    //remove underline
		    URLSpan[] spans = updateMsgSpan.getSpans(0, updateMsgSpan.length(), URLSpan.class);
		    for(URLSpan span : spans){
		        ((Spannable)updateMsgSpan).setSpan(new UnderlineSpan() {
		            @Override
		            public void updateDrawState(TextPaint tp) {
		                tp.setUnderlineText(false);
		            }
		        }, updateMsgSpan.getSpanStart(span), updateMsgSpan.getSpanEnd(span), 0);
		    }
		    //only click whole message
		    if(spans != null && spans.length == 1){
		    	// With exactly one link, its target is replaced through reflection on URLSpan's
		    	// private mURL field with a placeholder under the app's package scheme. If that
		    	// fails, the exception is ignored and the link keeps its URL.
		    	URLSpan oneSpan = spans[0];
		    	if(!TextUtils.isEmpty(oneSpan.getURL())){
			    	try {
			    		Field mURLField = URLSpan.class.getDeclaredField("mURL");
			    		mURLField.setAccessible(true);
			    		mURLField.set(oneSpan, getPackageName() + "://-1/empty");
			    	} catch (Exception ignored) {}
		    	}
		    }
	        // In the update branch, a tap anywhere on the message opens pageURL, whatever the link
	        // itself pointed to.
	        systemMsg.setOnClickListener(new NotificationUrlClickListener(HomeActivity.this, pageURL));
	        systemMsg.setText(updateMsgSpan);
	        systemMsg.setLinkTextColor(getResources().getColor(R.color.link_color));
	        systemMsg.setTextColor(c);
	        if(cardMsg != null){
	        	cardMsg.setVisibility(View.VISIBLE);
	        }
        }  else if(!BlankChecks.isBlank(message)) {//normal message, may has one url
        	systemMsg.setOnClickListener(null);
        	Spanned msgSpan = DisplayUtils.fromHtmlWithImages(this, message, DisplayUtils.dpToPx(this, 14), c);
		    //remove underline
		    URLSpan[] spans = msgSpan.getSpans(0, msgSpan.length(), URLSpan.class);
		    for(URLSpan span : spans){
		        ((Spannable)msgSpan).setSpan(new UnderlineSpan() {
		            @Override
		            public void updateDrawState(TextPaint tp) {
		                tp.setUnderlineText(false);
		            }
		        }, msgSpan.getSpanStart(span), msgSpan.getSpanEnd(span), 0);
		    }
		    //only click whole message
		    if(spans != null && spans.length == 1){
		    	URLSpan oneSpan = spans[0];
		    	// The original URL is read before it is replaced, and a tap on the whole message
		    	// opens it. With zero links or more than one, no click handler is set and the
		    	// links keep their own targets.
		    	final String url = oneSpan.getURL();
		    	if(!TextUtils.isEmpty(url)){
			    	try {
			    		Field mURLField = URLSpan.class.getDeclaredField("mURL");
			    		mURLField.setAccessible(true);
			    		mURLField.set(oneSpan, getPackageName() + "://-1/empty");
			    	} catch (Exception ignored) {}
			    	systemMsg.setOnClickListener(new ViewUrlClickListener(HomeActivity.this, url));
		    	}
		    }
	        systemMsg.setText(msgSpan);
	        systemMsg.setLinkTextColor(getResources().getColor(R.color.link_color));
	        systemMsg.setTextColor(c);
	        if(cardMsg != null){
	        	cardMsg.setVisibility(View.VISIBLE);
	        }
        } else { //clear
        	// No newer version and a blank message: the text is cleared and the card hidden.
        	systemMsg.setOnClickListener(null);
        	systemMsg.setTextColor(c);
	        systemMsg.setText("");
	        if(cardMsg != null){
	        	cardMsg.setVisibility(View.GONE);
	        }
        }
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dashboard, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Settings and feedback are handled here; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean handled;
		switch(item.getItemId()) {
		
		case R.id.menu_settings:
			startActivity(new Intent(this, PreferenceActivity.class));
			handled = true;
			break;
		case R.id.menu_feedback:
			Application.startHelpActivity(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}

}
