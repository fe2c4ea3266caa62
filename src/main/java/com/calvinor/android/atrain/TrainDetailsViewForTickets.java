/*
 * Shows the stop list and seat prices for one train picked from a ticket search. readExtras takes
 * a TicketsInfoItem from the launch bundle and copies its stations and times into the inherited
 * fields. onStart then calls loadDetails, which clears the list and starts two separate requests:
 * StationListTask, whose result reaches handleStationsResult through DetailsHandler, and
 * TicketsTask, whose price JSON TicketInfoHandler turns into a TrainsInfoItem. Both paths end in
 * fillHeader, so the header is drawn again by whichever result arrives later.
 */
package com.calvinor.android.atrain;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calvinor.android.atrain.adapter.TrainResultAdapter;
import com.calvinor.android.atrain.data.StationCodes;
import com.calvinor.android.atrain.task.StationListTask;
import com.calvinor.android.atrain.task.TicketsTask;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.common.ViewHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrainDetailsViewForTickets extends TrainDetailsView {
	/**
	 * Set only by readExtras when the bundle holds "ticketsItem"; while it is null, loadDetails
	 * starts neither request.
	 */
	private TicketsInfoItem ticketsItem;

	StationListTask stationListTask;
	TicketsTask ticketsTask;

	Handler ticketsHandler;
	Handler detailsHandler;

	/**
	 * Passes each station message to handleStationsResult, where what 1 carries the stop list and
	 * -1 means failure.
	 */
	static final class DetailsHandler extends ViewHandler {
		public DetailsHandler(TrainDetailsViewForTickets activity) {
			super(activity);
		}

		@Override
		public final void handle(final Message msg, final Object target) {
			((TrainDetailsViewForTickets) target).handleStationsResult(msg);
		}
	}

	/**
	 * For what 1, builds a fresh TrainsInfoItem from the price JSON, one key per seat class, and
	 * redraws the header; other message codes are ignored.
	 */
	static final class TicketInfoHandler extends ViewHandler {
		@Override
		public final void handle(final Message msg, final Object target) {
			final TrainDetailsViewForTickets view = (TrainDetailsViewForTickets) target;
			switch (msg.what) {
				case 1: {
					final JSONObject jo = (JSONObject) msg.obj;
					view.trainsInfoItem = new TrainsInfoItem();
					// optString gives an empty string for a missing key, which isEmptyPrice turns
					// into a null price, so absent seat classes end up without a price.
					String stringValue = jo.optString("A1");
					if (stringValue != null) {
						view.trainsInfoItem.setHardSitPrice(isEmptyPrice(stringValue));
					}

					stringValue = jo.optString("A2");
					if (stringValue != null) {
						view.trainsInfoItem.setSoftSitPrice(isEmptyPrice(stringValue));
					}

					stringValue = jo.optString("A3");
					if (stringValue != null) {
						view.trainsInfoItem.setHardSleepPrices(isEmptyPrice(stringValue));
					}

					stringValue = jo.optString("A4");
					if (stringValue != null) {
						view.trainsInfoItem.setSoftSleepPrices(isEmptyPrice(stringValue));
					}

					stringValue = jo.optString("M");
					if (stringValue != null) {
						view.trainsInfoItem.setFirstClassSitPrice(isEmptyPrice(stringValue));
					}

					stringValue = jo.optString("O");
					if (stringValue != null) {
						view.trainsInfoItem.setSecondClassSitPrice(isEmptyPrice(stringValue));
					}

					stringValue = jo.optString("P");
					if (stringValue != null) {
						view.trainsInfoItem.setSpecialSitPrices(isEmptyPrice(stringValue));
					}

					view.fillHeader();
					break;
				}
				default:
					break;
			}
		}

		public TicketInfoHandler(TrainDetailsViewForTickets activity) {
			super(activity);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The flag and both handlers are set before super.onCreate runs, so they already exist
		// during the superclass setup.
		autoLoadDisabled = true;

		ticketsHandler = new TicketInfoHandler(this);
		detailsHandler = new DetailsHandler(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads on every start unless a station task exists and has not been cancelled.
		if (stationListTask == null || stationListTask.isCancelled()) {
			loadDetails(false);
		}
	}

	@Override
	public final void initViews() {
		super.initViews();
		((TrainResultAdapter) this.stationsAdapter).ticketMode = true;
	}

	@Override
	protected final void readExtras(final Bundle extras) {
		super.readExtras(extras);
		// Without this key, stations and times keep whatever super.readExtras set.
		if (extras.containsKey("ticketsItem")) {
			final TicketsInfoItem extra = (TicketsInfoItem) extras.getSerializable("ticketsItem");
			ticketsItem = extra;
			fromStation = extra.getFrom();
			toStation = extra.getTo();
			fromTime = extra.getFromTime();
			this.toTime = extra.getToTime();
			this.duration = extra.getDuration();
		}
	}

	/**
	 * The stop list must be non-empty, since the first and last names become start and end: stops
	 * A, B, C give start A and end C. Codes other than 1 and -1 change nothing.
	 */
	public final void handleStationsResult(final Message msg) {
		switch (msg.what) {
			case 1: // ok
				final List<TrainStationDetails> stations = (List<TrainStationDetails>) msg.obj;
				final TrainDetails trainDetails = new TrainDetails();
				trainDetails.setStations(stations);
				trainDetails.setStart(stations.get(0).getName());
				trainDetails.setEnd(stations.get(stations.size() - 1).getName());
				trainDetails.setResultCode(TrainDetails.CODE_OK);
				trainDetails.setId(this.ticketsItem.getId());

				this.startTime = trainDetails.getStart();
				this.endTime = trainDetails.getEnd();
				fillHeader();
				onDetailsLoaded(trainDetails);
				break;
			case -1: // failed
				onDetailsLoaded(null);
		}
	}

	@Override
	protected final void loadDetails(final boolean refresh) {
		stationsAdapter.clear();
		stationsAdapter.notifyDataSetChanged();
		showState(true, true, null);

		// The title comes from trainId, which the base class fills.
		setTitle(String.format(getString(R.string.train_id_info), this.trainId));

		// Also resets the stations held in trainDetails, so stops from an earlier load are not
		// shown again.
		stationsAdapter.clear();
		this.trainDetails.setStations(new ArrayList<TrainStationDetails>());
		stationsAdapter.notifyDataSetChanged();
		if (ticketsItem != null) {
			// detail
			if (stationListTask != null && !stationListTask.isCancelled()) {
				stationListTask.abort();
			}
			stationListTask = new StationListTask(this, detailsHandler);
			stationListTask.date = date;
			stationListTask.trainNo = this.ticketsItem.getTrain_no();
			// Station names are mapped to codes; an empty name leaves that code unset, and the
			// check below then fails the load.
			final StationCodes sc = StationCodes.getInstance(this);
			if (!TextUtils.isEmpty(fromStation)) {
				stationListTask.fromCode = sc.getCode(fromStation);
			}
			if (!TextUtils.isEmpty(toStation)) {
				stationListTask.toCode = sc.getCode(toStation);
			}
			// The station request starts only when the train number and both station codes are
			// non-empty; otherwise the load fails at once.
			if (!TextUtils.isEmpty(stationListTask.trainNo) && !TextUtils.isEmpty(stationListTask.fromCode) && !TextUtils.isEmpty(stationListTask.toCode)) {
				executeTask(stationListTask);
			} else {
				onDetailsLoaded(null);
			}

			// ticket info
			if (ticketsTask != null && !ticketsTask.isCancelled()) {
				ticketsTask.abort();
			}
			ticketsTask = new TicketsTask(this, ticketsHandler);
			ticketsTask.date = date;
			ticketsTask.trainNo = this.ticketsItem.getTrain_no();
			ticketsTask.fromNo = this.ticketsItem.getFrom_no();
			ticketsTask.toNo = this.ticketsItem.getTo_no();
			ticketsTask.seatTypes = this.ticketsItem.getSeat_types();
			if (!TextUtils.isEmpty(ticketsTask.fromNo) && !TextUtils.isEmpty(ticketsTask.trainNo) && !TextUtils.isEmpty(ticketsTask.toNo) && !TextUtils.isEmpty(ticketsTask.seatTypes)) {
				executeTask(ticketsTask);
			}
		}
	}

	/**
	 * Strips spaces and the yen sign, then parses. " ¥100 " becomes "100.0", "¥12.5" becomes
	 * "12.5", while "0" (not positive) and "--" (parse error) both give null.
	 */
	private static String isEmptyPrice(final String str) {
		try {
			final float f = Float.parseFloat(str.trim().replaceAll("¥", ""));
			if (f > 0) {
				return String.valueOf(f);
			}
		} catch (final Exception e) {

		}
		return null;
	}
}
