/*
 * Specialises the train timetable screen for a journey that arrives as a "ticketsItem" extra. If
 * that item has a train number and both station names resolve to station codes, fetchData queues a
 * station-list job and, when the stop numbers and seat types are present, a price job, each named
 * by a key built from the station pair; otherwise it falls back to the parent's detailsKey query.
 * The station list is wrapped in a TrainDetails with its first and last stops as terminals, then
 * bound and applied. The price job's JSON fills a fresh trainInfo and rebinds the header so the
 * price table updates.
 */
package com.calvinor.android.atrain.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.TrainStationAdapter;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.atrain.query.TicketPriceTask;
import com.calvinor.android.atrain.query.TrainStationDetailsTask;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class TrainDetailsForTicketsActivity extends TrainDetailsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which reports it in its tracking event.
        fromTickets = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void initViews() {
        // Set only after super.initViews, which is where the adapter is created.
        super.initViews();
        ((TrainStationAdapter) adapter).hidePriceTable = true;
    }

    /**
     * Null when the extra is absent; fetchData then uses the parent's query.
     */
    private TicketsInfoItem ticketsItem;

    /**
     * stationsKey and priceKey stay null without a ticketsItem, so onQueryResult never matches
     * those branches.
     */
    String stationsKey;

    String priceKey;

    @Override
    protected final void loadArguments(Bundle extras) {
        // The parent runs first and may load "trainsItem"; the ticket item then overwrites
        // stations, times and duration, while the terminals wait for the station list.
        super.loadArguments(extras);
        if (extras.containsKey("ticketsItem")) {
            TicketsInfoItem t = (TicketsInfoItem) extras.getSerializable("ticketsItem");
            ticketsItem = t;
            fromStation = t.getFrom();
            toStation = t.getTo();
            fromTime = t.getFromTime();
            toTime = t.getToTime();
            duration = t.getDuration();
            stationsKey = "tickets_stations_" + fromStation + "_" + toStation;
            priceKey = "tickets_price_" + fromStation + "_" + toStation;
        }
    }

    // Strips the currency mark; returns null for unparsable or non-positive prices
    private static String parsePrice(String price) {
        String v = null;
        try {
            float f = Float.parseFloat(price.trim().replaceAll("\u00a5", ""));
            if (f > 0) {
                v = f + "";
            }
        } catch (Exception e) {
        }
        return v;
    }

    @Override
    protected final void onQueryResult(AsyncCallEvent evt) {
        String key = evt.name;
        if (key == null) {
            return;
        }
        if (key.equals(detailsKey)) {
            Object result = evt.result;
            if (evt.isStarted()) {
                loading = true;
                showStatus(true, true, null);
                setTitle(String.format(getString(R.string.train_id_info), trainId));
                adapter.clear();
                details.setStations(new ArrayList());
                adapter.notifyDataSetChanged();
            }
            if (evt.ok) {
                fromCache = true;
            }
            if (evt.isEnded()) {
                loading = false;
                applyDetails((TrainDetails) result);
            }
        } else if (key.equals(stationsKey)) {
            if (evt.isStarted()) {
                loading = true;
                showStatus(true, true, null);
                setTitle(String.format(getString(R.string.train_id_info), trainId));
                adapter.clear();
                details.setStations(new ArrayList<>());
                adapter.notifyDataSetChanged();
            }
            if (evt.ok) {
                fromCache = true;
            }
            if (evt.isEnded()) {
                loading = false;
                List<TrainStationDetails> l = (List<TrainStationDetails>) evt.result;
                // A failed request shows its error in place of the stops.
                if (l == null || l.isEmpty()) {
                    applyDetails(null);
                    return;
                }
                TrainDetails details = new TrainDetails();
                details.setStations(l);
                // The first and last entries become the header's terminal stations.
                details.setStart(l.get(0).getName());
                details.setEnd(l.get(l.size() - 1).getName());
                details.setResultCode(TrainDetails.CODE_OK);
                details.setId(ticketsItem.getId());
                // Stored in the fields so bindHeader can show the terminals and decide the side
                // segments and margins.
                startStation = details.getStart();
                endStation = details.getEnd();
                bindHeader();
                applyDetails(details);
            }
        } else if (key.equals(priceKey)) {
            // Only ok events rebuild trainInfo; other events leave the previous prices in place.
            if (evt.ok) {
                // Seat-class price codes of the ticket price response
                JSONObject obj = (JSONObject) evt.result;
                trainInfo = new TrainsInfoItem();
                // optString returns an empty string for a missing code, which parsePrice turns
                // into null, so that price counts as missing in the table.
                String hardSit = obj.optString("A1");
                if (hardSit != null) {
                    trainInfo.setHardSitPrice(parsePrice(hardSit));
                }
                String softSit = obj.optString("A2");
                if (softSit != null) {
                    trainInfo.setSoftSitPrice(parsePrice(softSit));
                }
                String hardSleep = obj.optString("A3");
                if (hardSleep != null) {
                    trainInfo.setHardSleepPrices(parsePrice(hardSleep));
                }
                String softSleep = obj.optString("A4");
                if (softSleep != null) {
                    trainInfo.setSoftSleepPrices(parsePrice(softSleep));
                }
                String firstClass = obj.optString("M");
                if (firstClass != null) {
                    trainInfo.setFirstClassSitPrice(parsePrice(firstClass));
                }
                String secondClass = obj.optString("O");
                if (secondClass != null) {
                    trainInfo.setSecondClassSitPrice(parsePrice(secondClass));
                }
                String special = obj.optString("P");
                if (special != null) {
                    trainInfo.setSpecialSitPrices(parsePrice(special));
                }
                // Only these seven prices are set; the other classes stay unset, so the third
                // price row is hidden.
                bindHeader();
            }
        }
    }

    @Override
    protected final void fetchData(boolean ignore_cache) {
        if (loading || (fromCache && !ignore_cache)) {
            return;
        }
        String train_no = null;
        String from_no = null;
        String to_no = null;
        String seat_type = null;
        String from_eng = null;
        String to_eng = null;
        if (ticketsItem != null) {
            train_no = ticketsItem.getTrain_no();
            from_no = ticketsItem.getFrom_no();
            to_no = ticketsItem.getTo_no();
            seat_type = ticketsItem.getSeat_types();
            AppHelper h = AppHelper.getInstance(this);
            if (!TextUtils.isEmpty(fromStation)) {
                from_eng = h.getStationCode(fromStation);
            }
            if (!TextUtils.isEmpty(toStation)) {
                to_eng = h.getStationCode(toStation);
            }
        }
        // The station job needs the train number and both station codes. The price job also needs
        // the stop numbers and seat types, and both jobs share the date and the ignore_cache flag.
        if (!TextUtils.isEmpty(train_no) && !TextUtils.isEmpty(from_eng) && !TextUtils.isEmpty(to_eng)) {
            RunnerJob j2 = new TrainStationDetailsTask(this, train_no, from_eng, to_eng, date, ignore_cache);
            j2.name = stationsKey;
            addJob(j2);
            if (!TextUtils.isEmpty(from_no) && !TextUtils.isEmpty(train_no) && !TextUtils.isEmpty(to_no) && !TextUtils.isEmpty(seat_type)) {
                RunnerJob j3 = new TicketPriceTask(this, train_no, from_no, to_no, seat_type, date, ignore_cache);
                j3.name = priceKey;
                addJob(j3);
            }
        } else {
            super.fetchData(ignore_cache);
        }
    }

}
