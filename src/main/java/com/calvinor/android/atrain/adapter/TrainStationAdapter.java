/*
 * Renders the stops of a train as list rows, each showing an order number, a station name, a time
 * range and up to three rows of seat prices. getView fills either a recycled row or a newly
 * inflated one from the TrainStationDetails at that position. It hides each price row, with its
 * label row, when every price in that group is absent according to isNoPrice. It colours the order
 * number and station name red when the name matches either highlight name given to the
 * constructor. The public hidePriceTable flag is read on every getView call, so changing it
 * affects rows bound after the change.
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
import com.calvinor.android.atrain.utils.SafeStrings;

import java.util.List;

public final class TrainStationAdapter extends ArrayAdapter<TrainStationDetails> {

    /**
     * The same list object handed to the ArrayAdapter superclass; getView reads its entries by
     * position.
     */
    private List<TrainStationDetails> stations;
    private Context context;
    /**
     * Either highlight name may be null, in which case it matches no station.
     */
    private String highlightName;
    private String alternateHighlightName;
    /**
     * When true, getView hides the price table whatever the times and prices are. It is checked
     * last so it overrides the visibility chosen from the times.
     */
    public boolean hidePriceTable;

    public TrainStationAdapter(Context context, List<TrainStationDetails> stations, final String highlightName, final String alternateHighlightName) {
        super(context, R.layout.train_details_item_view, stations);
        this.stations = stations;
        this.context = context;
        this.highlightName = highlightName;
        this.alternateHighlightName = alternateHighlightName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        
        // Inflated only when there is no row to recycle. A recycled row keeps the visibility and
        // colours from its previous binding, which is why every branch below sets both the shown
        // and the hidden state explicitly.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.train_details_item_view, null);
        }

        final TrainStationDetails i = stations.get(position);
        // A null entry leaves the row exactly as it was inflated or last bound.
        if (i != null) {
            TextView labelWrapper = (TextView)v.findViewById(R.id.train_price_label_wrapper);
            final View priceTable = v.findViewById(R.id.trainDetailsPriceTable);
            final View firstPriceLabelRow = v.findViewById(R.id.trainDetailsFirstPriceLabelRow);
            final View secondPriceLabelRow = v.findViewById(R.id.trainDetailsSecondPriceLabelRow);
            final View thirdPriceLabelRow = v.findViewById(R.id.trainDetailsThirdPriceLabelRow);
            final View firstPriceRow = v.findViewById(R.id.trainDetailsFirstPriceRow);
            final View secondPriceRow = v.findViewById(R.id.trainDetailsSecondPriceRow);
            final View thirdPriceRow = v.findViewById(R.id.trainDetailsThirdPriceRow);
            final TextView orderView = (TextView) v.findViewById(R.id.trainDetailsOrder);
            final TextView trainDetailsStation = (TextView) v.findViewById(R.id.trainDetailsStation);
            final TextView trainDetailsTime = (TextView) v.findViewById(R.id.trainDetailsTime);
            final TextView hardSitPrices = (TextView) v.findViewById(R.id.trainDetailsHardSitPrice);
            final TextView softSitPrices = (TextView) v.findViewById(R.id.trainDetailsSoftSitPrice);
            final TextView hardSleepPrices = (TextView) v.findViewById(R.id.trainDetailsHardSleepPrices);
            final TextView softSleepPrices = (TextView) v.findViewById(R.id.trainDetailsSoftSleepPrices);
            final TextView advPrices = (TextView) v.findViewById(R.id.trainDetailsAdvPrices);
            final TextView firstClassSitPrices = (TextView) v.findViewById(R.id.trainDetailsFirstClassSitPrice);
            final TextView secondClassSitPrices = (TextView) v.findViewById(R.id.trainDetailsSecondClassSitPrice);
            final TextView specialSitPrices = (TextView) v.findViewById(R.id.trainDetailsSpecialSitPrices);
            final TextView firstClassBaoSitPrices = (TextView) v.findViewById(R.id.trainDetailsFirstClassBaoSitPrice);
            final TextView commercialSitPrices = (TextView) v.findViewById(R.id.trainDetailsCommercialSitPrice);
            final TextView tourSitPrices = (TextView) v.findViewById(R.id.trainDetailsTourSitPrice);

            orderView.setText(String.valueOf(i.getOrder()));
            // The displayed text goes through validOrEmpty, while the raw getter values are tested
            // separately with isNoPrice below to decide row visibility.
            hardSitPrices.setText(SafeStrings.validOrEmpty(i.getHardSitPrice()));
            softSitPrices.setText(SafeStrings.validOrEmpty(i.getSoftSitPrice()));
            hardSleepPrices.setText(SafeStrings.validOrEmpty(i.getHardSleepPrices()));
            softSleepPrices.setText(SafeStrings.validOrEmpty(i.getSoftSleepPrices()));
            specialSitPrices.setText(SafeStrings.validOrEmpty(i.getSpecialSitPrices()));
            advPrices.setText(SafeStrings.validOrEmpty(i.getAdvPrices()));
            firstClassSitPrices.setText(SafeStrings.validOrEmpty(i.getFirstClassSitPrice()));
            secondClassSitPrices.setText(SafeStrings.validOrEmpty(i.getSecondClassSitPrice()));
            firstClassBaoSitPrices.setText(SafeStrings.validOrEmpty(i.getFirstClassBaoSitPrice()));
            commercialSitPrices.setText(SafeStrings.validOrEmpty(i.getCommercialSitPrice()));
            tourSitPrices.setText(SafeStrings.validOrEmpty(i.getTourSitPrice()));

            // Counts the price groups hidden below, from 0 to 3. It reaches 3 only when all three
            // groups are empty, and that value drives the label at the end.
            int noPricesCount = 0;
            // This group covers first-class, second-class, adv and special prices. Its price row
            // and label row are hidden together only if all four are absent.
            if (isNoPrice(i.getFirstClassSitPrice()) && isNoPrice(i.getSecondClassSitPrice()) 
                    && isNoPrice(i.getAdvPrices()) && isNoPrice(i.getSpecialSitPrices())) {
                secondPriceRow.setVisibility(View.GONE);
                secondPriceLabelRow.setVisibility(View.GONE);
                noPricesCount++;
            } else {
                secondPriceRow.setVisibility(View.VISIBLE);
                secondPriceLabelRow.setVisibility(View.VISIBLE);
            }
            // This group covers hard and soft seats and hard and soft sleepers, and is hidden only
            // when all four are absent.
            if (isNoPrice(i.getHardSitPrice()) && isNoPrice(i.getSoftSitPrice()) 
                    && isNoPrice(i.getHardSleepPrices()) && isNoPrice(i.getSoftSleepPrices())) {
                firstPriceRow.setVisibility(View.GONE);
                firstPriceLabelRow.setVisibility(View.GONE);
                noPricesCount++;
            } else {
                firstPriceRow.setVisibility(View.VISIBLE);
                firstPriceLabelRow.setVisibility(View.VISIBLE);
            }
            // This group covers bao, commercial and tour prices; all three must be absent to hide
            // it.
            if (isNoPrice(i.getFirstClassBaoSitPrice())
                    && isNoPrice(i.getCommercialSitPrice()) && isNoPrice(i.getTourSitPrice())) {
                thirdPriceRow.setVisibility(View.GONE);
                thirdPriceLabelRow.setVisibility(View.GONE);
                noPricesCount++;
            } else {
                thirdPriceRow.setVisibility(View.VISIBLE);
                thirdPriceLabelRow.setVisibility(View.VISIBLE);
            }

            String name = i.getName();

            // Either highlight name must match the station name exactly for the red colour.
            // Otherwise the normal highlight colour is set, so a recycled row does not stay red.
            if ((highlightName != null && name.equals(highlightName)) ||
                    (alternateHighlightName != null && name.equals(alternateHighlightName))) {
                orderView.setTextColor(context.getResources().getColor(R.color.red_highlight));
                trainDetailsStation.setTextColor(context.getResources().getColor(R.color.red_highlight));
            } else {
                orderView.setTextColor(context.getResources().getColor(R.color.highlight_color));
                trainDetailsStation.setTextColor(context.getResources().getColor(R.color.highlight_color));
            }

            trainDetailsStation.setText(name);

            // A time counts as blank when it is empty or starts with "-". For example, comeTime
            // "-" with leaveTime "08:12" makes comeTimeBlank true and leaveTimeBlank false.
            boolean comeTimeBlank = (!(i.getComeTime().indexOf("-") == 0) && !TextUtils.isEmpty(i.getComeTime())) ? false : true;
            boolean leaveTimeBlank = (!(i.getLeaveTime().indexOf("-") == 0) && !TextUtils.isEmpty(i.getLeaveTime())) ? false : true;

            // If the arrival time is blank, only the leave time is shown and the price table is
            // hidden; in the example above the row shows "(08:12)". If only the leave time is
            // blank, the come time is shown alone. Otherwise both appear as "(come - leave)".
            if (comeTimeBlank) {
                priceTable.setVisibility(View.GONE);
                trainDetailsTime.setText("(" + i.getLeaveTime() + ")");
            } else if (leaveTimeBlank) {
                priceTable.setVisibility(View.VISIBLE);
                trainDetailsTime.setText("(" + i.getComeTime() + ")");
            } else {
                priceTable.setVisibility(View.VISIBLE);
                trainDetailsTime.setText("(" + i.getComeTime() + " - " + i.getLeaveTime() + ")");
            }

            // When all three price groups were hidden, the label wrapper is hidden too, although
            // its text is still switched to the no-price string resource.
            labelWrapper.setVisibility(noPricesCount == 3 ? View.GONE : View.VISIBLE);
            labelWrapper.setText(noPricesCount == 3 ? R.string.train_price_label_no : R.string.train_price_label);
            // Applied after the time-based choice, so the flag always wins.
            if (this.hidePriceTable) {
                priceTable.setVisibility(View.GONE);
            }
        }

        return v;

    }

    /**
     * A price is absent when it is null or empty, or when it begins with "-". So "-" and "--" are
     * absent, but "12.5" is present.
     */
    private static boolean isNoPrice(final String price) {
        return TextUtils.isEmpty(price) || price.indexOf("-") == 0;
    }

}
