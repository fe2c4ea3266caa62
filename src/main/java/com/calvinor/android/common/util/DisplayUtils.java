/*
 * Display helpers: dp to pixel conversion, a tablet check that combines the screen-size class with
 * physical diagonal and dp width, and HTML to Spanned conversion whose images come from
 * HtmlImageGetter and are realigned to the text baseline.
 */
package com.calvinor.android.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

/**
 * <p>
 * Miscellaneous display related utilities.
 * </p>
 * 
 */
@SuppressWarnings( {
    "JavaDoc",
    "deprecation"
})
final public class DisplayUtils {

    /**
     * Converts DIP units to pixels using the screen density.
     * 
     * @param dipValue
     *            DIP value
     * @return int
     */
    public static int dpToPx(final Context context, final int dipValue) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to nearest, e.g. 3 dp at density 1.5 is 4.5, which
        // becomes 5.
        return (int) (dipValue * metrics.density + 0.5f);
    }

    /**
     * Calculate the physical size of screen to check whether the {@link Context} is a tablet or a
     * phone.
     * 
     * @param context
     *            {@link Context}
     * @return boolean
     */
    public static boolean isTablet(final Context context) {
        // 3 is SCREENLAYOUT_SIZE_LARGE, so large and xlarge layouts pass this first test.
        final int largeSize = 3;
        boolean tablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= largeSize;
        if (tablet) {
            try {
                final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Physical width and height in inches, pixels divided by dots per inch.
                final float screenWidth = dm.widthPixels / dm.xdpi;
                final float screenHeight = dm.heightPixels / dm.ydpi;

                // Diagonal in inches, e.g. 5.0 by 8.0 inches gives about 9.4.
                final double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
                Double minTabletSize = 6.5; // in inches
                final Float minTabletWidth = 598F; // in DP
                // Needs both a width of at least 598 dp and a diagonal of at least 6.5 inches; any
                // error counts as not a tablet.
                tablet = dm.widthPixels / dm.density >= minTabletWidth && size >= minTabletSize;
            } catch (final Throwable e) {
                tablet = false;
            }
        }
        return tablet;
    }

    public static Spanned fromHtmlWithImages(final Context context, final String html, int maxHeight, int color) {
        final Spanned spanned = Html.fromHtml(html, new HtmlImageGetter(context, maxHeight, color), null);

        final ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        if (null != spans) {
            for (final ImageSpan span : spans) {
                try {
                    // ImageSpan offers no setter for alignment, so the private field is set by
                    // reflection; if it is missing or inaccessible the span keeps its original
                    // alignment.
                    final Field field = DynamicDrawableSpan.class.getDeclaredField("mVerticalAlignment");
                    field.setAccessible(true);
                    field.setInt(span, ImageSpan.ALIGN_BASELINE);
                } catch (final Exception ignored) {
                }
            }
        }

        return spanned;
    }

}
