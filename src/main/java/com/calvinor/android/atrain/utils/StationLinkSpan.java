/*
 * Underlined clickable span that records a "weather_click" event through the application's
 * tracker. It then opens StationActivity with the span's station name in the "station" extra.
 */
package com.calvinor.android.atrain.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.activity.StationActivity;

public final class StationLinkSpan extends ClickableSpan {

    Context context;

    String stationName;

    public StationLinkSpan(Context ctx, String aStationName) {
        // onClick casts this context's application context to Application, so the context must
        // belong to this app.
        context = ctx;
        stationName = aStationName;
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
    }

    @Override
    public final void onClick(View widget) {

        ((Application) (context.getApplicationContext())).getTracker().trackEvent(context, "weather_click");

        Intent intent = new Intent(context, StationActivity.class);
        intent.putExtra("station", stationName);
        context.startActivity(intent);
    }

}
