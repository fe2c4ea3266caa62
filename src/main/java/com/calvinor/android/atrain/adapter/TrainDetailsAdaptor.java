/*
 * Binds one list row per stop of a train: stop order, station name, arrival and departure times,
 * and prices split across three table rows. A price row and its label row are hidden when every
 * price in that row is missing. The whole price table is hidden when the stop has no arrival time.
 * The order number takes the highlight color when the station matches either name given to the
 * constructor. Each branch sets visibility and color explicitly, because the list recycles row
 * views and a reused row keeps its old state.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.atrain.utils.CommonUtils;

import java.util.List;

public class TrainDetailsAdaptor extends ArrayAdapter<TrainStationDetails> {

	private List<TrainStationDetails> stationDetails;

	private Context context;

	/**
	 * Stop names to highlight; a null name takes no part in the match.
	 */
	private String selectedStationName;
	
	private String currentStationName;

	public TrainDetailsAdaptor(Context context,
			List<TrainStationDetails> stationDetails, String targetStationName, String fromStationName) {

		super(context, R.layout.train_details_item_view, stationDetails);
		this.stationDetails = stationDetails;
		this.context = context;
		this.selectedStationName = targetStationName;
		this.currentStationName = fromStationName;
	}

	/**
	 * A price counts as missing when it is null or empty or begins with "-", so "-" and "--" are
	 * missing and "120.5" is present.
	 */
	private static boolean isMissingPrice(String str) {
		if (TextUtils.isEmpty(str) || (str.indexOf("-") == 0)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = null;
			// A recycled row is reused as-is; all its views are looked up again below on every
			// bind.
			if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.train_details_item_view, null);
		} else {
			row = convertView;
		}

		TrainStationDetails d = stationDetails.get(position);

		if (d != null) {
			
			View trainDetailsPriceTable = row.findViewById(R.id.trainDetailsPriceTable);
	        
			View trainDetailsFirstPriceLabelRow = row.findViewById(R.id.trainDetailsFirstPriceLabelRow);
	        View trainDetailsSecondPriceLabelRow = row.findViewById(R.id.trainDetailsSecondPriceLabelRow);
	        View trainDetailsThirdPriceLabelRow = row.findViewById(R.id.trainDetailsThirdPriceLabelRow);
	        
	        View trainDetailsFirstPriceRow = row.findViewById(R.id.trainDetailsFirstPriceRow);
	        View trainDetailsSecondPriceRow = row.findViewById(R.id.trainDetailsSecondPriceRow);
	        View trainDetailsThirdPriceRow = row.findViewById(R.id.trainDetailsThirdPriceRow);
			
			TextView trainDetailsOrder = (TextView) row
					.findViewById(R.id.trainDetailsOrder);
			TextView trainDetailsStation = (TextView) row
					.findViewById(R.id.trainDetailsStation);
			TextView trainDetailsTime = (TextView) row
					.findViewById(R.id.trainDetailsTime);
			TextView trainDetailsHardSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsHardSitPrice);
			TextView trainDetailsSoftSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsSoftSitPrice);
			TextView trainDetailsHardSleepPrices = (TextView) row
					.findViewById(R.id.trainDetailsHardSleepPrices);
			TextView trainDetailsSoftSleepPrices = (TextView) row
					.findViewById(R.id.trainDetailsSoftSleepPrices);
			TextView trainDetailsAdvPrices = (TextView) row
					.findViewById(R.id.trainDetailsAdvPrices);
			TextView trainDetailsFirstClassSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsFirstClassSitPrice);
			TextView trainDetailsSecondClassSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsSecondClassSitPrice);
			TextView trainDetailsSpecialSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsSpecialSitPrices);
			TextView firstClassBaoSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsFirstClassBaoSitPrice);
			TextView commercialSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsCommercialSitPrice);
			TextView tourSitPrices = (TextView) row
					.findViewById(R.id.trainDetailsTourSitPrice);

			trainDetailsOrder.setText(String.valueOf(d.getOrder()));
			
			trainDetailsHardSitPrices.setText(CommonUtils.cleanText(d.getHardSitPrice()));
			trainDetailsSoftSitPrices.setText(CommonUtils.cleanText(d.getSoftSitPrice()));
			trainDetailsHardSleepPrices.setText(CommonUtils.cleanText(d.getHardSleepPrices()));
			trainDetailsSoftSleepPrices.setText(CommonUtils.cleanText(d.getSoftSleepPrices()));
			trainDetailsSpecialSitPrices.setText(CommonUtils.cleanText(d.getSpecialSitPrices()));
			trainDetailsAdvPrices.setText(CommonUtils.cleanText(d.getAdvPrices()));
			
			trainDetailsFirstClassSitPrices.setText(CommonUtils.cleanText(d.getFirstClassSitPrice()));
			trainDetailsSecondClassSitPrices.setText(CommonUtils.cleanText(d.getSecondClassSitPrice()));
			firstClassBaoSitPrices.setText(CommonUtils.cleanText(d.getFirstClassBaoSitPrice()));
			commercialSitPrices.setText(CommonUtils.cleanText(d.getCommercialSitPrice()));
			tourSitPrices.setText(CommonUtils.cleanText(d.getTourSitPrice()));
			
			// The second price row, with first class, second class, adv and special prices, hides
			// only when all four are missing.
			if (isMissingPrice(d.getFirstClassSitPrice()) && isMissingPrice(d.getSecondClassSitPrice())
					&& isMissingPrice(d.getAdvPrices()) && isMissingPrice(d.getSpecialSitPrices())) {
				trainDetailsSecondPriceRow.setVisibility(View.GONE);
				trainDetailsSecondPriceLabelRow.setVisibility(View.GONE);
			} else {
				trainDetailsSecondPriceRow.setVisibility(View.VISIBLE);
				trainDetailsSecondPriceLabelRow.setVisibility(View.VISIBLE);
			}
			
			// The first price row, with hard and soft seat and sleeper prices, hides only when all
			// four are missing.
			if (isMissingPrice(d.getHardSitPrice()) && isMissingPrice(d.getSoftSitPrice())
					&& isMissingPrice(d.getHardSleepPrices()) && isMissingPrice(d.getSoftSleepPrices())) {
				trainDetailsFirstPriceRow.setVisibility(View.GONE);
				trainDetailsFirstPriceLabelRow.setVisibility(View.GONE);
			} else {
				trainDetailsFirstPriceRow.setVisibility(View.VISIBLE);
				trainDetailsFirstPriceLabelRow.setVisibility(View.VISIBLE);
			}
			
			// The third price row, with first-class bao, commercial and tour prices, hides only
			// when all three are missing.
			if (isMissingPrice(d.getFirstClassBaoSitPrice()) && isMissingPrice(d.getCommercialSitPrice())
					&& isMissingPrice(d.getTourSitPrice())) {
				trainDetailsThirdPriceRow.setVisibility(View.GONE);
				trainDetailsThirdPriceLabelRow.setVisibility(View.GONE);
			} else {
				trainDetailsThirdPriceRow.setVisibility(View.VISIBLE);
				trainDetailsThirdPriceLabelRow.setVisibility(View.VISIBLE);
			}

			String stationName = d.getName();

			// Passing the boarding and target stations colors the order numbers at both ends of
			// the ride.
			if ((this.selectedStationName != null && stationName.equals(this.selectedStationName))
					|| (this.currentStationName != null && stationName.equals(this.currentStationName))) {
				trainDetailsOrder.setTextColor(context.getResources()
						.getColor(R.color.list_highlight_color));
			} else {
				trainDetailsOrder.setTextColor(context.getResources()
						.getColor(R.color.orange_list_item));
			}
			
			trainDetailsStation.setText(stationName);
			

			String comeTime = d.getComeTime();

			String leaveTime = d.getLeaveTime();

			// A time that starts with "-" means that stop has no arrival or no departure.
			final boolean comeTimeNotApplicable = (comeTime.indexOf("-") == 0) ? true
					: false;

			final boolean leaveTimeNotApplicable = (leaveTime.indexOf("-") == 0) ? true
					: false;
			// For arrival "-" and departure "07:30" the row shows "(07:30)" with no prices; when
			// both times are present it shows both, the second marked "离站".
			if (comeTimeNotApplicable) {
				trainDetailsPriceTable.setVisibility(View.GONE);
				trainDetailsTime.setText("(" + d.getLeaveTime() +")");
			} else if (leaveTimeNotApplicable) {
				trainDetailsPriceTable.setVisibility(View.VISIBLE);
				trainDetailsTime.setText("(" + d.getComeTime() +")");
			} else {
				trainDetailsPriceTable.setVisibility(View.VISIBLE);
				trainDetailsTime.setText("(" + d.getComeTime() + ") (" + d.getLeaveTime() + "离站)");
			}

		}
		return row;
	}
}
