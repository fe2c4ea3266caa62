/*
 * Supplies the rows of a navigation drawer and handles clicks on them. The constructor fills
 * parallel labels and icons arrays: three rows in about-only mode and four otherwise, with the
 * version line always last. getView draws that last row smaller, dimmer and with less padding, and
 * isEnabled disables it. onItemClick maps positions to screens, shifting them by one when the
 * settings row is absent.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.HelpView;
import com.calvinor.android.atrain.PreferenceView;
import com.calvinor.android.atrain.R;
import com.calvinor.android.common.WebViewActivity;
import com.calvinor.android.common.utils.UIUtils;

public class HomeDrawerAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {

	private String[] labels;
	private Context context;
	/**
	 * Same length and order as labels; 0 marks a row without an icon.
	 */
	private int[] icons;

	boolean aboutOnly;

	/**
	 * Stored as the row view's tag, so a recycled row skips the view lookups.
	 */
	static class ViewHolder {
		TextView text;
		ImageView image;

		public ViewHolder(View contentView) {
			Views.inject(this, contentView);
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the version line is disabled; with four labels, positions 0 to 2 are enabled.
		return position < labels.length - 1;
	}

	public HomeDrawerAdapter(Context context, boolean aboutOnly) {
		super(context, 0);
		this.context = context;
		this.aboutOnly = aboutOnly;

		// The cast requires the application context to be this app's Application class.
		String version = ((Application) context.getApplicationContext()).getVersionName();

		labels = aboutOnly ? new String[] {
				context.getResources().getString(R.string.menu_about),
				context.getResources().getString(R.string.more_apps),
				"版本号: " + version } : new String[] {
				context.getResources().getString(R.string.config),
				context.getResources().getString(R.string.menu_about),
				context.getResources().getString(R.string.more_apps),
				"版本号: " + version };

		icons = aboutOnly ? new int[] {
				R.drawable.ic_action_info, R.drawable.ic_action_send,
				0 } : new int[] { R.drawable.ic_action_settings, R.drawable.ic_action_info,
				R.drawable.ic_action_send, 0};

	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			// A recycled view already carries the holder set in the inflate branch.
			holder = (ViewHolder)convertView.getTag();
		} else {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.navigation_drawer_list_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}

		holder.text.setText(labels[position]);

		// An icon of 0 clears the image, so a recycled row does not keep an earlier icon.
		if (icons[position] != 0) {
			holder.image.setImageDrawable(context.getResources().getDrawable(
					icons[position]));
		} else {
			holder.image.setImageDrawable(null);
		}
		
		// Size, colour and padding are set in both branches because rows are recycled across
		// positions.
		if (position == labels.length - 1) {
			holder.text.setTextSize(15);
		} else {
			holder.text.setTextSize(18);
		}

		View titleParent = (View)holder.text.getParent();

		int titlePadding = UIUtils.dipToPx(context, 10);
		int subTitlePadding = UIUtils.dipToPx(context, 4);

		if (position == labels.length - 1) {
			holder.text.setTextColor(context.getResources().getColor(R.color.dim_foreground_dark));

			titleParent.setPadding(titlePadding, subTitlePadding, 0, subTitlePadding);
		} else {
			titleParent.setPadding(titlePadding, titlePadding, 0, titlePadding);
			holder.text.setTextColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Without the settings entry, positions shift by one
		int pos = position - (aboutOnly ? -1 : 0);

		// Subtracting -1 adds one, so in about-only mode position 0 maps to case 1 and position 1
		// to case 2, as in the full list. The version row maps to 3 in both modes and matches no
		// case.
		switch (pos) {
		case 0:
			Intent preferenceIntent = new Intent(context, PreferenceView.class);
			context.startActivity(preferenceIntent);
			break;

		case 1:
			Intent aboutIntent = new Intent(context, HelpView.class);
			context.startActivity(aboutIntent);
			break;

		case 2:
			Intent moreApp = new Intent(context, WebViewActivity.class);
			moreApp.putExtra("title",
					context.getResources().getString(R.string.more_apps));
			moreApp.putExtra("url", "http://m.trainapp.example");
			context.startActivity(moreApp);
			break;
		}
	}

}
