/*
 * A SherlockFragment base that tracks in a public flag whether the fragment is currently resumed,
 * and marks itself user-visible again whenever its state is saved.
 */
package com.calvinor.android.common;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public class Fragment extends SherlockFragment {

    /**
     * True only between onResume and the next onPause or onDetach.
     */
    public boolean resumed;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.resumed = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }
}
