package com.calvinor.android.atrain.fragment;

import android.os.Bundle;

import com.calvinor.android.common.CancellableFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * A fragment that receives the events of the jobs on the default EventBus from its creation on,
 * before it starts any job; subclasses subscribe with their own onEvent.
 */
public abstract class BaseEventBusFragment extends CancellableFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
