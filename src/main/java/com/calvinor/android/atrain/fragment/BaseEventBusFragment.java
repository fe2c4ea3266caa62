package com.calvinor.android.atrain.fragment;

import com.calvinor.android.common.CancellableFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * A fragment that receives the events of the jobs on the default EventBus while it is started;
 * subclasses subscribe with their own onEvent.
 */
public abstract class BaseEventBusFragment extends CancellableFragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
