/*
 * Hosts a tabbed pager. TrainsPagerAdapter supplies the pages through the support fragment
 * manager, and the TabLayout takes its tabs from the same adapter.
 */
package com.calvinor.android.atrain.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.pager.TrainsPagerAdapter;

public class TrainsPrepareActivity extends BaseActivity {
    
    ViewPager pager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        pager = (ViewPager) findViewById(R.id.pager);
        
        final TrainsPagerAdapter pagerAdapter = new TrainsPagerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        // Links the tabs to the pager so that selecting a tab and swiping a page stay in step.
        tabLayout.setupWithViewPager(pager);
    }           
    
}
