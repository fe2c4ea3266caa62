/*
 * Feeds station suggestions to an autocomplete list: the adapter holds the full station list and a
 * current filtered list, and its nested filter swaps in a new filtered list after each query.
 * Filtering upper-cases the typed text, keeps stations whose short pinyin, name or full pinyin
 * begins with it, sorts the hits, and publishes them; an empty query publishes the full list
 * again. Item lookup, count and row binding all read the filtered list.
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

public class StationsAdapter extends ArrayAdapter implements Filterable {

	private StationsFilter cachedFilter;

	public List<Station> allStations;
	
	public List<Station> filteredStations;

	Context context;

	private LayoutInflater inflater;

	@Override
	public Object getItem(int position) {

		// Positions index into the filtered list, so they shift after every filter run; the full
		// list is read only while no filtered list is set.
		return (filteredStations == null) ? allStations.get(position)
				: filteredStations.get(position);
	}

	@Override
	public int getPosition(Object obj) {

		Station elem = (Station) obj;
		return (filteredStations == null) ? allStations.indexOf(elem)
				: filteredStations.indexOf(elem);
	}

	public StationsAdapter(Context context, List<Station> businessAddresses2) {

		super(context, 0, businessAddresses2);
		this.context = context;
		// The constructor copies the caller's list, so later edits to that list do not reach the
		// adapter; both fields start out as the same copy.
		filteredStations = new ArrayList<Station>(businessAddresses2);
		allStations = filteredStations;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			// The inflated root is cast to a TextView below, so the autocomplete layout must be a
			// single TextView.
			view = inflater.inflate(R.layout.autocomplete, null);
		}

		try {
			Station station = filteredStations.get(position);
			if (station != null) {
				TextView stationName = (TextView) view;
				stationName.setText(station.getName());
			}
		} catch (Exception e) {
		}

		return view;
	}

	@Override
	public Filter getFilter() {

		if (cachedFilter == null)
			cachedFilter = new StationsFilter();
		return cachedFilter;

	}

	@Override
	public int getCount() {

		return (filteredStations == null) ? 0 : filteredStations.size();
	}

	private class StationsFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// With an empty query, results.values is allStations itself, so this puts every
			// station back on show.
			filteredStations = (ArrayList<Station>) results.values;
			notifyDataSetChanged();
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {

			CharSequence str = null;
			// Gives the text box the station name to insert when a suggestion is picked, instead
			// of Station's toString.
			if (resultValue != null && resultValue instanceof Station) {
				Station station = (Station) resultValue;
				str = station.getName();
			} else {
				str = super.convertResultToString(resultValue);
			}
			return str;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			ArrayList<Station> allAddressesMatchingTheFilter = new ArrayList<Station>();

			if (constraint != null
					&& constraint.toString().length() > 0) {
				// Only the query is upper-cased, so typing "sh" tests startsWith("SH") on each of
				// the three fields.
				String filterString1 = constraint.toString().toUpperCase();

				Station address;
				for (int i = 0; i < allStations.size(); i++) {
					address = allStations.get(i);
					if (address.getSpinyin().startsWith(filterString1)
							|| address.getName().startsWith(filterString1)
							|| address.getFpinyin().startsWith(filterString1)) {
						allAddressesMatchingTheFilter.add(address);
					}
				}
				// Sorting uses Station's natural ordering.
				Collections.sort(allAddressesMatchingTheFilter);
				results.values = allAddressesMatchingTheFilter;
				results.count = allAddressesMatchingTheFilter.size();
			} else {
				synchronized (allStations) {
					results.values = allStations;
					results.count = allStations.size();
				}
			}
			return results;
		}
	}
}
