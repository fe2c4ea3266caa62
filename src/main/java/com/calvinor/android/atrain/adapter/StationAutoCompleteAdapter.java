/*
 * Feeds an auto-complete text field with stations, narrowing the full list as the user types. The
 * constructor copies the given list once: allStations keeps that copy and filtered holds the list
 * currently shown. getCount, getItem, getPosition and getView all read filtered. The inner filter
 * builds a new matching list on the filter's worker thread, swaps it into filtered on publish and
 * then notifies the view.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for AutoCompleteTextView that filters stations by name or pinyin prefix
 */
public final class StationAutoCompleteAdapter extends ArrayAdapter<Station>implements Filterable {

    Context context;
    private LayoutInflater inflater;
    private StationFilter filter;
    public List<Station> allStations;
    /**
     * Starts as the same list object as allStations; an empty query publishes allStations back
     * into it.
     */
    public List<Station> filtered;

    @Override
    public Station getItem(final int position) {
        return filtered == null ? allStations.get(position) : filtered.get(position);
    }

    @Override
    public int getPosition(final Station item) {
        return filtered == null ? allStations.indexOf(item) : filtered.indexOf(item);
    }

    public StationAutoCompleteAdapter(final Context context, final List<Station> results) {
        super(context, 0, results);
        this.context = context;
        filtered = new ArrayList<Station>(results);
        allStations = filtered;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.autocomplete, null);
        }

        // The row view must itself be a TextView. Any exception while binding is ignored, and the
        // row is returned with whatever text it held.
        try {
            final Station item = filtered.get(position);
            if (item != null) {
                ((TextView) row).setText(item.getName());
            }
        } catch (final Exception e) {
        }

        return row;
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {

            filter = new StationFilter();
        }

        return (Filter) filter;
    }

    @Override
    public int getCount() {
        return this.filtered == null ? 0 : this.filtered.size();
    }

    private final class StationFilter extends Filter {

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Both branches of performFiltering store an ArrayList here: either a new match list,
            // or allStations, which the constructor creates as an ArrayList.
            filtered = (ArrayList<Station>) results.values;

            notifyDataSetChanged();

        }

        @Override
        public CharSequence convertResultToString(final Object resultValue) {
            // A Station result is written into the text field as its name; anything else falls
            // back to the default conversion.
            return resultValue == null || !(resultValue instanceof Station) ? super
                    .convertResultToString(resultValue) : ((Station) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {

            final FilterResults results = new Filter.FilterResults();
            final ArrayList<Station> filterNames = new ArrayList<Station>();

            if (constraint != null && constraint.toString().length() > 0) {

                // The query is upper-cased before comparing, so typing "bj" tests for the prefix
                // "BJ" against the stored short pinyin, name and full pinyin.
                final String constraintStr = constraint.toString().toUpperCase();

                for (int i = 0; i < allStations.size(); i++) {

                    final Station item = allStations.get(i);
                    // The else chain adds each station at most once, even when several of its
                    // forms match.
                    if (item.getSpinyin().startsWith(constraintStr)) {
                        filterNames.add(item);
                    } else {
                        if (item.getName().startsWith(constraintStr)) {
                            filterNames.add(item);
                        } else if (item.getFpinyin().startsWith(constraintStr)) {
                            filterNames.add(item);
                        }
                    }
                }

                try {
                    // Sorting relies on Station's natural ordering. Any failure is ignored, and
                    // the matches stay in allStations order.
                    Collections.sort(filterNames);
                } catch (final Throwable e) {

                }

                results.values = filterNames;
                results.count = filterNames.size();
            } else {

                // A null or empty query returns the full list.
                synchronized (allStations) {

                    results.values = allStations;
                    results.count = allStations.size();
                }
            }

            return results;
        }
    }

}
