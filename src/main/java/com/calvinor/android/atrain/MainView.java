package com.calvinor.android.atrain;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.calvinor.android.atrain.adapter.pager.MainPagerAdapter;

public class MainView extends BaseView {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_view);
        pager = (ViewPager) findViewById(R.id.pager);

        // Create an adapter that knows which fragment should be shown on each
        // page
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), this);

        // Set the adapter onto the view pager
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        tabLayout.setTabsFromPagerAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
    }

    ViewPager pager;
}
