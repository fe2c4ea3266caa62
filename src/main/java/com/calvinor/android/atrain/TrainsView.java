/*
 * Shows the trains found between two stations on a date, and lets the user sort, filter, share and
 * reverse the search or open ticket and middle-station screens from it. onCreate restores the
 * saved sort index and filter flags from the default preferences, and onStart calls loadTrains.
 * loadTrains starts a TrainsQueryTask whose messages come back through ViewHandler to
 * onTrainsLoaded, which stores the sorted result in trainsInfo and posts errorRunnable or
 * noResultRunnable. noResultRunnable calls refreshResults to build filteredInfo, refill the
 * adapter and write the clickable summary text. onStop writes the sort index and filter flags back
 * when the matching preferences are on.
 */
package com.calvinor.android.atrain;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.adapter.TrainsActions;
import com.calvinor.android.atrain.adapter.TrainsListAdapter;
import com.calvinor.android.atrain.task.TrainsQueryTask;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TrainsComparator;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.ResetFilterSpan;
import com.calvinor.android.atrain.utils.ShareUtils;
import com.calvinor.android.atrain.utils.TicketUtils;
import com.calvinor.android.atrain.utils.WeatherMapSpan;
import com.calvinor.android.atrain.utils.WeatherUtils;
import com.calvinor.android.common.ListViewHandler;
import com.calvinor.android.common.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 车次查询结果
 */
public class TrainsView extends SearchView implements TicketsActions, TrainsActions {

	/**
	 * Default shared preferences, read in onCreate for the remembered sort and filter options and
	 * written again in onStop.
	 */
	SharedPreferences prefs;
	
	/**
	 * ViewHandler given to each TrainsQueryTask; its messages route query results into
	 * onTrainsLoaded.
	 */
	Handler handler;
	FloatingActionButton fab;
	/**
	 * Comparator shared by load-time sorting, refreshResults and the sort dialog; the latter two
	 * set its order from sortBy before sorting.
	 */
	TrainsComparator sorter;
	/**
	 * Current query task. loadTrains cancels it before replacing it, and onStart only loads when
	 * it is null or cancelled.
	 */
	TrainsQueryTask query;
	/**
	 * Unfiltered result of the last query. initViews creates it with an empty list that the
	 * adapter is built over, and loadTrains and onTrainsLoaded later replace its item list. The
	 * result code it carries drives isDataReady and the two status runnables.
	 */
	TrainsInfo trainsInfo = null;
	/** 过滤后的车票信息 */
	TrainsInfo filteredInfo = null;
	/**
	 * Opens the middle-stations screen; it is hidden while loading and shown only when the query
	 * reports no train.
	 */
	Button middleButton;
	AlertDialog sortDialog;
	AlertDialog filterDialog;
	/**
	 * Checkboxes of the filter dialog in the same order as the saved filter string: start, end,
	 * from, to, then the seven train types.
	 */
	CheckBox[] filterBoxes;
	/** 排序方式 */
	int sortBy = 0;
	/**
	 * Keeps only trains whose first station shares its first two characters with the item's
	 * departure station; see matchPrefix2.
	 */
	private boolean startFilter;
	/**
	 * Same two-character test, between the train's last station and the item's arrival station.
	 */
	private boolean endFilter;
	/**
	 * Keeps only items whose departure station equals the searched from exactly; toFilter does the
	 * same for the arrival station.
	 */
	private boolean fromFilter;
	private boolean toFilter;
	/** G, D, Z, T, C, K, 其他车次 */
	private boolean[] trainTypeFilters = new boolean[] { false, false, false, false,
			false, false, false };
	/**
	 * Searched stations and the date as yyyy-MM-dd text. They are read from the intent extras in
	 * onCreate, swapped by the reverse menu item and rewritten by the date listeners.
	 */
	String from;
	String to;
	String date;
	
	/**
	 * The sort index is stored as a string under trainsSort because onCreate reads it back with
	 * getString and Integer.parseInt. Both remember options default to on when the preference is
	 * absent.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (prefs.getBoolean("remSortOption", true)) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString("trainsSort", "" + sortBy);
			PrefsUtils.saveEditor(e);
		}
		if (prefs.getBoolean("remFilterOption", true)) {
			saveFilterOptions();
		}
	}

	/**
	 * Writes the eleven flags as comma-separated text under trainsFilter, in the order onCreate
	 * reads them back.
	 */
	private void saveFilterOptions() {
		SharedPreferences.Editor e;
		boolean[] flags = new boolean[] { startFilter, endFilter, fromFilter,
				toFilter, trainTypeFilters[0], trainTypeFilters[1],
				trainTypeFilters[2], trainTypeFilters[3], trainTypeFilters[4],
				trainTypeFilters[5], trainTypeFilters[6] };
		String filters = "";
		for (boolean f : flags) {
			filters += f + ",";
		}
		// Drops the trailing comma left by the loop, so eleven flags split back into exactly
		// eleven fields; all off gives "false,...,false" with ten commas.
		filters = filters.substring(0, filters.length() - 1);
		e = prefs.edit();
		e.putString("trainsFilter", filters);
		PrefsUtils.saveEditor(e);
	}

	/**
	 * 按当前筛选条件和排序方式刷新车次列表及结果提示
	 */
	protected final void refreshResults() {
		try {
			// filteredInfo starts as a clone of the full result and then gets a fresh item list,
			// so filtering never changes trainsInfo's own list; each kept item is also cloned
			// before it is added.
			filteredInfo = (TrainsInfo) trainsInfo.clone();
			List<TrainsInfoItem> newList = new ArrayList<TrainsInfoItem>();
			filteredInfo.setItems(newList);
			List<TrainsInfoItem> originalList = trainsInfo.getItems();
			final int originalSize = originalList.size();
			for (int i = 0; i < originalSize; i++) {
				TrainsInfoItem trainsItem = originalList.get(i);
				if (matchesFilters(trainsItem)) {
					newList.add((TrainsInfoItem) trainsItem.clone());
				}
			}

			// Sorts the filtered copy in place with the current sortBy. Comparator failures are
			// swallowed, so the list is shown in whatever order it was left.
			List<TrainsInfoItem> sortingList;
			if (filteredInfo != null) {
				sortingList = filteredInfo.getItems();
			} else {
				sortingList = trainsInfo.getItems();
			}
			sorter.setSortBy(sortBy);
			try {
				Collections.sort(sortingList, sorter);
			} catch (Throwable e) {}
			
			
			boolean isWeatherViewItem = false;
			int startIndex = 0;
			int endIndex = 0;
			String weatherCity = null;
			
			// The adapter is refilled from scratch so its contents mirror the sorted filtered
			// list.
			final int noOfResults = sortingList.size();
			adapter.clear();
			for (int i = 0; i < noOfResults; i++) {
				adapter.add(sortingList.get(i));
			}
			adapter.notifyDataSetChanged();
			final String from = trainsInfo.getFrom();
			final String to = trainsInfo.getTo();
			final List<TrainsInfoItem> allItems = trainsInfo.getItems();
			// The summary counts all items of the unfiltered result; the filtered count is
			// appended separately below.
			String resultStr = String.format(
					getString(R.string.trains_view_result_text2), from, to, String.valueOf(allItems.size()));
			// When weather data exists for the destination, link text is appended and its
			// character range remembered. For example, a 20-character summary followed by a
			// 9-character link gives the range 20 to 29.
			String[] weatherData = WeatherUtils.getWeatherInfo(to);
			if (weatherData != null) {
				String weatherStr = "查看" + weatherData[0] + "天气, 地图";
				startIndex = resultStr.length();
				endIndex = startIndex + weatherStr.length();
				resultStr += weatherStr;
				isWeatherViewItem = true;
				weatherCity = to;
			}
			
			int startIndexFilterReset = 0;
			int endIndexFilterReset = 0;
			// The reset link is offered only while at least one filter flag is on, and it goes on
			// a new line after the filtered count.
			boolean isFilterResetViewItem = (startFilter || endFilter
					|| fromFilter || toFilter || trainTypeFilters[0]
					|| trainTypeFilters[1] || trainTypeFilters[2]
					|| trainTypeFilters[3] || trainTypeFilters[4]
					|| trainTypeFilters[5] || trainTypeFilters[6]);
			if (isFilterResetViewItem) {
				if (filteredInfo != null) {
					String filterResult = String.format(
							getString(R.string.trains_view_result_text_filter),
							String.valueOf(filteredInfo.getItems().size()));
					resultStr += ("\n" + filterResult);
					
					final String resetText = "重设筛选条件";
					// The span range is taken before appending, so with 35 characters already
					// present the six-character reset text covers 35 to 41.
					startIndexFilterReset = resultStr.length();
					endIndexFilterReset =  startIndexFilterReset + resetText.length();
					resultStr += resetText;
				} else {
					isFilterResetViewItem = false;
				}
			}
			// Setting the text as SPANNABLE lets the cast on the next line yield a Spannable, so
			// spans can be attached after the text is set.
			resultText.setText(resultStr, TextView.BufferType.SPANNABLE);
			Spannable spannable = (Spannable) resultText.getText();
			// When no link was appended, both indices stay 0 and the range check keeps the span
			// off the text.
			if (isWeatherViewItem && endIndex > startIndex) {
				WeatherMapSpan clickedSpan = new WeatherMapSpan(this, weatherCity);
				spannable.setSpan(clickedSpan, startIndex, endIndex,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (isFilterResetViewItem && endIndexFilterReset > startIndexFilterReset) {
				ResetFilterSpan clickedSpan = new ResetFilterSpan(this);
				spannable.setSpan(clickedSpan, startIndexFilterReset, endIndexFilterReset,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// enable click event
			resultText.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {}
	}
	
	/**
	 * Returns true only when both strings have at least two characters and their first two
	 * characters are equal; null or shorter input gives false. For example, "AB1" and "AB2" match,
	 * but "A" and "AB" do not.
	 */
	private static boolean matchPrefix2(String prefix, String target) {
		if (prefix == null || target == null || prefix.length() < 2
				|| target.length() < 2) {
			return false;
		}
		prefix = prefix.substring(0, 2);
		target = target.substring(0, 2);
		return prefix.equals(target);
	}

	/**
	 * Returns whether an item passes every active filter. The checks run in turn, and the first
	 * failing one rejects the item.
	 */
	private boolean matchesFilters(TrainsInfoItem item) {
		// filter by type
		String id = item.getId().toUpperCase();
		// Type filtering applies only when at least one type box is on; with none on, every type
		// passes.
		boolean anyTypeSelected = false;
		for (boolean flag : trainTypeFilters) {
			if (flag) {
				anyTypeSelected = true;
				break;
			}
		}
		if (anyTypeSelected) {
			// An id is rejected when the type of its leading letter is off, or when it starts with
			// none of G, D, Z, T, C, K and the other-types flag is off. With only G on, "K123"
			// fails on the K test and "G1" passes. The id was upper-cased first, so lower-case ids
			// match too.
			if ((id.startsWith("G") && !trainTypeFilters[0])
					|| (id.startsWith("D") && !trainTypeFilters[1])
					|| (id.startsWith("Z") && !trainTypeFilters[2])
					|| (id.startsWith("T") && !trainTypeFilters[3])
					|| (id.startsWith("C") && !trainTypeFilters[4])
					|| (id.startsWith("K") && !trainTypeFilters[5])
					|| (!id.startsWith("G") && !id.startsWith("T")
							&& !id.startsWith("D") && !id.startsWith("C")
							&& !id.startsWith("Z") && !id.startsWith("K"))
					&& !trainTypeFilters[6]) {
				return false;
			}
		}

		// filter by start station
		if (startFilter) {
			if (!matchPrefix2(item.getStart(), item.getFrom())) {
				return false;
			}
		}

		// filter by end station
		if (endFilter) {
			if (!matchPrefix2(item.getEnd(), item.getTo())) {
				return false;
			}
		}

		// filter by from/to
		if (fromFilter) {
			// Exact equality against the searched station, unlike the two-character test used for
			// the start and end filters.
			final String from = item.getFrom();
			if (from == null || !from.equals(this.from)) {
				return false;
			}
		}

		if (toFilter) {
			final String to = item.getTo();
			if (to == null || !to.equals(this.to)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trains, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The formatter parses the stored date for the reverse item. Every handled item returns true,
	 * and anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		switch (item.getItemId()) {
		case R.id.menu_sort:
			if (isDataReady()) {
				// The sort dialog is built once and reused; its checked entry starts at the sortBy
				// value present when it was first built.
				if (sortDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.menu_sort);
					builder.setSingleChoiceItems(
							getResources().getStringArray(R.array.trains_sort),
							sortBy, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Re-sorts the list currently shown, the filtered copy when
									// one exists, in place and refills the adapter. The summary
									// text is left as it was.
									dialog.dismiss();
									sortBy = which;
									List<TrainsInfoItem> sortingList;
									if (filteredInfo != null) {
										sortingList = filteredInfo.getItems();
									} else {
										sortingList = trainsInfo.getItems();
									}
									sorter.setSortBy(sortBy);
									try {
										Collections.sort(sortingList, sorter);
									} catch (Throwable e) {}
									final int noOfResults = sortingList.size();
									adapter.clear();
									for (int i = 0; i < noOfResults; i++) {
										adapter.add(sortingList.get(i));
									}
									adapter.notifyDataSetChanged();
								}
							});
					sortDialog = builder.create();
				}
				sortDialog.show();
			}
			break;
		// Shares the filtered list when one exists, otherwise the full result, under a subject
		// built from the searched stations.
		case R.id.menu_share:
			if (isDataReady()) {
				actions.getTracker().trackEvent(this, "action_trains_share");
				String subject = String.format(getString(R.string.share_title),
						this.from + "-" + this.to);
				if (filteredInfo != null) {
					ShareUtils.share(this, subject,
							filteredInfo.getFormattedString());
				} else if (trainsInfo != null) {
					ShareUtils.share(this, subject, trainsInfo.getFormattedString());
				}
			}
			break;

		// Swaps the stations and updates the title at once, then asks for a date starting from the
		// current one. The new search runs only when reverseDateListener receives a date, and if
		// the stored date fails to parse, no picker appears.
		case R.id.menu_reverse:
			actions.getTracker().trackEvent(this, "action_trains_reverse");
			final String from = this.from;
			this.from = to;
			this.to = from;
			setTitle(this.from + "-" + this.to);
			try {
				Date d = format.parse(date);
				showDatePicker(d, reverseDateListener);
			} catch (Exception e) {
			}
			break;

		case R.id.menu_filter:
			if (isDataReady()) {
				showFilterDialog();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * 检查余票信息是否已经就绪
	 * 
	 * @return 如果余票信息尚未加载或发生异常, 显示提示信息并返回false, 否则返回true
	 */
	private boolean isDataReady() {
		// The data is treated as not ready while loading, while no result is held or when the query
		// found no train. The user gets a toast and the action is skipped.
		if (progressView.getVisibility() == View.VISIBLE || trainsInfo == null
				|| trainsInfo.getResultCode() == TrainsInfo.CODE_NO_TRAIN) {
			Toast.makeText(this, getString(R.string.please_wait_data_loaded), Toast.LENGTH_SHORT)
			.show();
			return false;
		}
		return true;
	}

	/**
	 * Reports the comparator's order rather than the field; the two match once refreshResults or
	 * the sort dialog has pushed sortBy into it.
	 */
	@Override
	public final int getSortBy() {
		return sorter.getSortBy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new ViewHandler(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are restored before the comparator is created, so the first sort of loaded
		// data already uses the remembered order.
		if (prefs.getBoolean("remSortOption", true)) {
			sortBy = Integer.parseInt(prefs.getString("trainsSort", "0"));
		}
		if (prefs.getBoolean("remFilterOption", true)) {
			String saved = prefs.getString("trainsFilter", null);
			// Only strings containing at least one true are restored; an all-false string is
			// skipped because the fields already default to false. A string with a field count
			// other than eleven is ignored.
			if (!TextUtils.isEmpty(saved) && saved.contains("true")) {
				String[] savedFilters = saved.split(",");
				if (savedFilters.length == 11) {
					startFilter = savedFilters[0].equals("true");
					endFilter = savedFilters[1].equals("true");
					fromFilter = savedFilters[2].equals("true");
					toFilter = savedFilters[3].equals("true");
					trainTypeFilters[0] = savedFilters[4].equals("true");
					trainTypeFilters[1] = savedFilters[5].equals("true");
					trainTypeFilters[2] = savedFilters[6].equals("true");
					trainTypeFilters[3] = savedFilters[7].equals("true");
					trainTypeFilters[4] = savedFilters[8].equals("true");
					trainTypeFilters[5] = savedFilters[9].equals("true");
					trainTypeFilters[6] = savedFilters[10].equals("true");
				}
			}
		}
		sorter = new TrainsComparator(sortBy);

		// initViews runs before the extras are read and before onStart, since it creates
		// trainsInfo and the adapter that loadTrains uses.
		setContentView(R.layout.trains_view);
		initViews();

		Bundle extras = getIntent().getExtras();
		from = extras.getString("from");
		to = extras.getString("to");
		date = extras.getString("date");
		// Falls back to today's date from actions when the intent gives none.
		if (TextUtils.isEmpty(date)) {
			date = actions.getToday();
		}
		// A search with both stations is recorded in history with type 0.
		if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
			SearchHistory sh = new SearchHistory();
			sh.setFrom(from);
			sh.setTo(to);
			sh.setType(0);
			actions.saveHistory(sh);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (query == null || query.isCancelled()) {
			loadTrains(false);
		}
	}

	@Override
	public final void initViews() {
		super.initViews();
		resultText.setLineSpacing(5, 1);
		middleButton = (Button) findViewById(R.id.checkMiddle);
		// Passes the current stations and date to MiddleStationsView.
		middleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TrainsView.this, MiddleStationsView.class);
				Bundle bundle = new Bundle();
				bundle.putString("from", from);
				bundle.putString("to", to);
				bundle.putString("date", date);
				i.putExtras(bundle);
				startActivity(i);
			}
		});
		// The adapter is first bound to this empty list; later refreshes go through adapter.clear
		// and add.
		trainsInfo = new TrainsInfo();
		trainsInfo.setItems(new ArrayList<TrainsInfoItem>());

		adapter = new TrainsListAdapter(this, trainsInfo.getItems());
		listView.setAdapter(adapter);
		((PinnedHeaderListView) listView).setPinnedHeaderView(getLayoutInflater()
				.inflate(R.layout.list_section, listView, false));
		listView.setSaveEnabled(false);
		// The adapter also serves as the scroll listener, and item clicks are passed to it by
		// position.
		listView.setOnScrollListener((TrainsListAdapter) adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				((TrainsListAdapter) adapter).onItemClicked(position);
			}
		});
		fab = (FloatingActionButton) findViewById(R.id.fab);
		// Shows a short hint and cancels it after 550 ms on API 11 and above. It then opens a date
		// picker seeded with the current date, whose choice goes to dateListener.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				actions.getTracker().trackEvent(TrainsView.this, "action_trains_tickets");
				try {
					final Toast toast = Toast.makeText(TrainsView.this, R.string.plase_select_time, Toast.LENGTH_SHORT);
					toast.show();
					if (Build.VERSION.SDK_INT >= 11) { 
						mainHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								toast.cancel();
							}
						}, 550);
					}
					Date d = format.parse(date);
					showDatePicker(d, dateListener);
				} catch (Exception e) {
				}
			}

		});
	}

	@Override
	public final void showFilterDialog() {
		if (filterDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.filter, null);
			builder.setView(view);

			final CheckBox startStationBox = (CheckBox) view
					.findViewById(R.id.filter_sf);
			final CheckBox endStationBox = (CheckBox) view
					.findViewById(R.id.filter_zd);
			final CheckBox fromStationBox = (CheckBox) view
					.findViewById(R.id.filter_sf_p);
			final CheckBox toStationBox = (CheckBox) view
					.findViewById(R.id.filter_zd_p);
			final CheckBox gBox = (CheckBox) view.findViewById(R.id.filter_g);
			final CheckBox dBox = (CheckBox) view.findViewById(R.id.filter_d);
			final CheckBox zBox = (CheckBox) view.findViewById(R.id.filter_z);
			final CheckBox tBox = (CheckBox) view.findViewById(R.id.filter_t);
			final CheckBox cBox = (CheckBox) view.findViewById(R.id.filter_c);
			final CheckBox kBox = (CheckBox) view.findViewById(R.id.filter_k);
			final CheckBox oBox = (CheckBox) view.findViewById(R.id.filter_o);
			filterBoxes = new CheckBox[] { startStationBox, endStationBox,
					fromStationBox, toStationBox, gBox, dBox, zBox, tBox, cBox,
					kBox, oBox };

			builder.setPositiveButton(R.string.filter_do,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							startFilter = startStationBox.isChecked();
							endFilter = endStationBox.isChecked();
							fromFilter = fromStationBox.isChecked();
							toFilter = toStationBox.isChecked();
							// A new array replaces trainTypeFilters, in the G, D, Z, T, C, K,
							// other order that matchesFilters and saveFilterOptions index by.
							trainTypeFilters = new boolean[] {
									gBox.isChecked(), dBox.isChecked(),
									zBox.isChecked(), tBox.isChecked(),
									cBox.isChecked(), kBox.isChecked(),
									oBox.isChecked() };
							refreshResults();
						}
					});
			builder.setNegativeButton(R.string.filter_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							startFilter = endFilter = fromFilter = toFilter = false;
							trainTypeFilters = new boolean[] { false, false,
									false, false, false, false, false };
							startStationBox.setChecked(startFilter);
							endStationBox.setChecked(endFilter);
							fromStationBox.setChecked(fromFilter);
							toStationBox.setChecked(toFilter);
							gBox.setChecked(trainTypeFilters[0]);
							dBox.setChecked(trainTypeFilters[1]);
							zBox.setChecked(trainTypeFilters[2]);
							tBox.setChecked(trainTypeFilters[3]);
							cBox.setChecked(trainTypeFilters[4]);
							kBox.setChecked(trainTypeFilters[5]);
							oBox.setChecked(trainTypeFilters[6]);
							refreshResults();
						}
					});

			startStationBox.setChecked(startFilter);
			endStationBox.setChecked(endFilter);
			fromStationBox.setChecked(fromFilter);
			toStationBox.setChecked(toFilter);
			gBox.setChecked(trainTypeFilters[0]);
			dBox.setChecked(trainTypeFilters[1]);
			zBox.setChecked(trainTypeFilters[2]);
			tBox.setChecked(trainTypeFilters[3]);
			cBox.setChecked(trainTypeFilters[4]);
			kBox.setChecked(trainTypeFilters[5]);
			oBox.setChecked(trainTypeFilters[6]);

			filterDialog = builder.create();
		}
		filterDialog.show();

	}

	/**
	 * 开始查询
	 * @param force 是否强制刷新
	 */
	protected final void loadTrains(boolean force) {
		// Empties the adapter and the held result first, so the old trains are not shown while the
		// new query runs.
		adapter.clear();
		trainsInfo.setItems(new ArrayList<TrainsInfoItem>());
		adapter.notifyDataSetChanged();
		setStatus(true, true, null);
		setTitle(from + "-" + to);
		middleButton.setVisibility(View.GONE);
		// Any still-running query is cancelled so only the newest task's result feeds this screen;
		// force is passed through to the task.
		if (query != null && !query.isCancelled()) {
			query.cancel();
		}
		query = new TrainsQueryTask(this, handler, null, from, to, date, force);
		startQuery(query);
	}

	/**
	 * A null or invalid result first sets UNKNOWN, then the result's own code when there is one,
	 * and errorRunnable shows the message. A valid result copies its stations and code into
	 * trainsInfo and sorts its items with the current comparator before they become trainsInfo's
	 * list. Both runnables are posted with runOnUiThread because they touch views.
	 */
	private void onTrainsLoaded(TrainsInfo info) {
		if (info == null || !info.isValid()) {
			trainsInfo.setResultCode(TrainsInfo.CODE_UNKNOWN);
			if (info != null) {
				trainsInfo.setResultCode(info.getResultCode());
			}
			runOnUiThread(errorRunnable);
			return;
		}
		trainsInfo.setFrom(info.getFrom());
		trainsInfo.setTo(info.getTo());
		trainsInfo.setResultCode(info.getResultCode());
		List<TrainsInfoItem> items = info.getItems();
		if (items != null) {
			try {
				Collections.sort(items, sorter);
			} catch (Throwable e) {}
		}
		trainsInfo.setItems(items);
		runOnUiThread(noResultRunnable);
	}

	/**
	 * 选择日期后打开查询结果页面
	 */
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public final void onDateSet(DatePicker view, int year, int month,
				int day) {
			// The picker month is zero-based, hence the plus one, giving text in the
			// year-month-day order that the yyyy-MM-dd parser reads back. The date is kept in
			// actions.selectedDate and passed, with an empty id and the stations, to the activity
			// actions.getResultActivity returns; nothing opens when that is null.
			date = year + "-" + TicketUtils.pad((month + 1)) + "-"
					+ TicketUtils.pad(day);
			actions.selectedDate = date;
			Class<?> target = actions.getResultActivity();
			if (target != null) {
				Intent i = new Intent(TrainsView.this, target);
				Bundle bundle = new Bundle();
				bundle.putString("date", date);
				bundle.putString("id", "");
				bundle.putString("from", from);
				bundle.putString("to", to);
				i.putExtras(bundle);
				startActivity(i);
			}
		}
	};

	private DatePickerDialog.OnDateSetListener reverseDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public final void onDateSet(DatePicker view, int year, int month,
				int day) {
			// Builds the same date text as dateListener, but reloads the reversed search here with
			// force set.
			date = year + "-" + TicketUtils.pad((month + 1)) + "-"
					+ TicketUtils.pad(day);
			actions.selectedDate = date;
			loadTrains(true);
		}
	};

	/**
	 * 查询失败时的状态及提示信息
	 */
	private Runnable errorRunnable = new Runnable() {
		@Override
		public final void run() {
			filteredInfo = null;
			errorView.setOnClickListener(null);
			// Picks the message by result code: query error, parse error and bad input each have
			// their own text. Any other code shows a server or network message, depending on
			// actions.isServerError.
			int resultCode = trainsInfo.getResultCode();
			final int errorMsgId = resultCode == TrainsInfo.CODE_ERROR_RETURN ? R.string.data_query_error_msg
					: resultCode == TrainsInfo.CODE_PARSE_ERROR ? R.string.data_parse_error_msg
							: resultCode == TrainsInfo.CODE_ERROR_INPUT ? R.string.error_input
									: actions.isServerError() ? R.string.server_error_msg : R.string.network_error_msg;
					setStatus(true, false, getString(errorMsgId));
		}
	};

	/**
	 * 查询完成后显示结果或无车次提示
	 */
	private Runnable noResultRunnable = new Runnable() {
		@Override
		public final void run() {
			// The filtered copy is dropped and the text reset before choosing by result code. Only
			// codes other than bad input, query error and no train reach refreshResults, and only
			// the no-train case shows the middle-stations button.
			setStatus(false, false, null);
			middleButton.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			errorView.setOnClickListener(null);
			resultText.setText("");
			int resultCode = trainsInfo.getResultCode();
			filteredInfo = null;
			if (resultCode == TrainsInfo.CODE_ERROR_INPUT) {
				resultText.setText(getString(R.string.error_input));
			} else if (resultCode == TrainsInfo.CODE_ERROR_RETURN) {
				resultText.setText(getString(R.string.data_query_error_msg));
			} else if (resultCode == TrainsInfo.CODE_NO_TRAIN) {
				String text = String.format(
						getString(R.string.trains_view_result_text), date
								+ ", " + from, to);
				resultText.setText(text);
				middleButton.setVisibility(View.VISIBLE);
			} else {
				refreshResults();
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * The activity is passed to the ListViewHandler base and handed back as viewObject in
	 * handleMessage. What 1 carries a TrainsInfo, what -1 is treated as a failed load, and other
	 * codes are ignored.
	 */
	final static class ViewHandler extends ListViewHandler {
		public ViewHandler(TrainsView view) {
			super(view);
		}

		@Override
		public void handleMessage(Message msg, Object viewObject) {
			TrainsView view = (TrainsView) viewObject;
			switch (msg.what) {
			case -1: {
				view.onTrainsLoaded((TrainsInfo) null);
			}
			break;

			case 1: {
				view.onTrainsLoaded((TrainsInfo) msg.obj);
			}
			break;

			default:
			break;
			}
		}
	}

	/**
	 * 淡入显示购票按钮
	 */
	@Override
	public final void fadeInFab(boolean isTrainsChecked) {
		// Does nothing unless trains were checked and the button exists. Otherwise it attaches a
		// 700 ms fade from transparent to opaque that stays at full opacity once done.
		if (!isTrainsChecked || fab == null) {
			return;
		}
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(700);
		animation.setFillAfter(true);
		fab.setAnimation(animation);
	}

	@Override
	public final String getDate() {
		return date;
	}

	@Override
	public final void reloadTrains() {
		loadTrains(true);
	}
}
