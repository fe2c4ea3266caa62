/*
 * Base for background queries that report their lifecycle on the default EventBus. A started event
 * is posted when the job starts, and an ended event carrying succeeded and result is posted when
 * it finishes; subclasses set both fields in execute.
 */
package com.calvinor.android.atrain.query;

import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import org.greenrobot.eventbus.EventBus;

public abstract class AsyncQueryTask
  extends RunnerJob
{
  boolean succeeded;
  Object result;
  
  @Override
  public final void onFinish()
  {
    EventBus.getDefault().post(AsyncCallEvent.createEnded(this, this.succeeded, this.result));
  }
  
  @Override
  public final void onStart()
  {
    EventBus.getDefault().post(AsyncCallEvent.createStarted(this));
  }
}
