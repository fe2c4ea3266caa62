/*
 * Shows recent queries in a tabbed pager and lets the user delete them all. The discard menu item
 * opens a confirmation dialog whose buttons report back through RecentItemDialogListener to
 * onDiscardConfirmed. Only a positive answer clears and saves the recent list and then closes the
 * screen.
 */
package com.calvinor.android.atrain.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.pager.MainPagerAdapter;

public class RecentActivity extends BaseActivity {
	
	ViewPager pager;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.discard, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean executed = true;

		switch (item.getItemId()) {
		case R.id.menu_discard: {
				RecentItemDialogListener dialogListener = new RecentItemDialogListener(this);
				// Both buttons share one listener; onDiscardConfirmed does nothing for the cancel
				// button.
				new AlertDialog.Builder(this)
					.setMessage("全部删除吗?")
					.setPositiveButton(android.R.string.ok, dialogListener)
					.setNegativeButton(android.R.string.cancel, dialogListener)
					.show();
			}
			break;
		default:
			executed = super.onOptionsItemSelected(item);
		}

		return executed;
	}
	
	final void onDiscardConfirmed(int which){
		switch(which){
		case Dialog.BUTTON_POSITIVE: {
			// Clears the list and then saves it, so the stored list is empty as well; finish then
			// closes the screen.
			app.getSearchHistories().clear();
			app.saveSearchHistories();
			finish();
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_view);
		
		pager = (ViewPager) findViewById(R.id.pager);
		
		MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// Keeps up to four pages on each side of the current one alive, so switching tabs does not
		// rebuild them.
		pager.setOffscreenPageLimit(4);
		
		TabLayout tabs = (TabLayout)findViewById(R.id.tabs);
		tabs.setTabsFromPagerAdapter(pagerAdapter);
		tabs.setupWithViewPager(pager);
	}
}
