/*
 * Shows recent items in tabbed pages supplied by RecentPagerAdapter, with a menu action that wipes
 * them all. Confirming the discard dialog clears the app's recents, saves the empty list and
 * closes the screen.
 */
package com.calvinor.android.atrain;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.calvinor.android.atrain.adapters.pager.RecentPagerAdapter;

public class RecentView extends BaseView {

    ViewPager viewPager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.discard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId()) {
            // One listener handles both dialog buttons.
            case R.id.menu_discard: {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                return;
                            // Cancel sends a different value, falls to default and does nothing.
                            case DialogInterface.BUTTON_POSITIVE:
                                RecentView.this.app.getRecents().clear();
                                RecentView.this.app.saveRecents();
                                RecentView.this.finish();
                                return;
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage("全部删除吗?"). setPositiveButton(android.R.string.ok, listener). setNegativeButton(android.R.string.cancel, listener).show();
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecentPagerAdapter pagerAdapter = null;
        TabLayout tabLayout = null;

        setContentView(R.layout.main_view);

        viewPager = (ViewPager)findViewById(R.id.pager);

        pagerAdapter = new RecentPagerAdapter(getSupportFragmentManager(), this);

        viewPager = ((ViewPager)findViewById(R.id.pager));
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current one alive, instead of rebuilding them
        // on every swipe.
        viewPager.setOffscreenPageLimit(4);

        tabLayout = ((TabLayout)findViewById(R.id.tabs));
        // The tabs take their titles from the adapter and then follow the pager.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
