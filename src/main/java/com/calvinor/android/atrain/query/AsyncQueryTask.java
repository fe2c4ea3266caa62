package com.calvinor.android.atrain.query;

import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import org.greenrobot.eventbus.EventBus;

/**
 * Base class for query jobs; subclasses set succeeded and result in execute(), and these are
 * posted on the default EventBus.
 */
public abstract class AsyncQueryTask
  extends RunnerJob
{
  boolean succeeded;
  Object result;
  
  @Override
  public final void onFinish()
  {
    // The fields are read in onFinish, so execute must set them before the job finishes.
    EventBus localEventBus = EventBus.getDefault();
    boolean bool = this.succeeded;
    Object localObject = this.result;
    localEventBus.post(AsyncCallEvent.createEnded(this, bool, localObject));
  }
  
  @Override
  public final void onStart()
  {
    EventBus.getDefault().post(AsyncCallEvent.createStarted(this));
  }
}
