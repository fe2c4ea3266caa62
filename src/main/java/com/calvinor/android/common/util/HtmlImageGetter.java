/*
 * Html.fromHtml calls getDrawable for each img tag: the source is looked up as a drawable resource
 * name in the app package, scaled down to maxHeight keeping its aspect ratio, and tinted with the
 * given color.
 */
package com.calvinor.android.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Html;

/**
 * <p>
 * Loads drawables named in HTML image tags from the app resources, limits them to a maximum
 * height and tints them with a color.
 * </p>
 * 
 */
@SuppressWarnings("deprecation")
final class HtmlImageGetter implements Html.ImageGetter {
    final Context context;
    final int maxHeight;
    final boolean useColorFilter;
    final int color;

    HtmlImageGetter(final Context c, int maxHeight, int color) {
        context = c;
        this.maxHeight = maxHeight;
        useColorFilter = true;
        this.color = color;
    }

    @Override
    public Drawable getDrawable(String source) {
        final int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
        Drawable drawable = null;
        try {
            drawable = context.getResources().getDrawable(id);
            int h = drawable.getIntrinsicHeight();
            int w = drawable.getIntrinsicWidth();
            // Scales only down, keeping the ratio: a 40x100 image with maxHeight 50 gives ratio 2,
            // so 20x50; a maxHeight of 0 or less means no limit.
            if (maxHeight > 0 && h > maxHeight) {
                double wh = ((double) h) / maxHeight;
                h = maxHeight;
                w = (int) ((w / wh) +0.5);
            }
            drawable.setBounds(0, 0, w, h);
            drawable.clearColorFilter();
            if (useColorFilter) {
                // Multiplying by black zeroes each source color and adding color paints every
                // pixel in it, while alpha is kept.
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
            }
        } catch (final Exception e) {
        }
        // An unknown name gives id 0 and getDrawable throws, so an empty zero-sized oval is
        // returned and the text still renders.
        if (null == drawable) {
            drawable = new ShapeDrawable(new OvalShape());
            drawable.setBounds(0, 0, 0, 0);
        }
        return drawable;
    }
}
