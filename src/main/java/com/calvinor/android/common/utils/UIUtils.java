/*
 * Display helpers: converting dp to pixels with the screen density, and building styled text from
 * HTML whose img tags name drawable resources. fromHtmlWithImages resolves each image, scales it
 * down to maxHeight, tints it, and then aligns the resulting image spans to the text baseline.
 */
package com.calvinor.android.common.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Html;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import java.lang.reflect.Field;

public class UIUtils {
	public static int dpToPx(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 2.625 gives
		// 7.875 + 0.5, cast to 8.
		int ret = (int) (dp * scale + 0.5f);
		
		return ret;
	}
	
	public static Spanned fromHtmlWithImages(final Context context, String source, final int maxHeight) {
		Html.ImageGetter imgGetter = null;
		imgGetter = new Html.ImageGetter() {
			final boolean applyTint = true;
			final int tintColor = Color.GREEN;

			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				// The img src value is looked up as a drawable resource name in the app's own
				// package.
				int imageId = context.getResources().getIdentifier(source,
						"drawable", context.getPackageName());
				try {
					drawable = context.getResources().getDrawable(imageId);

					int intrinsicHeight = drawable.getIntrinsicHeight();
					int intrinsicWidth = drawable.getIntrinsicWidth();

					// Keeps the aspect ratio: a 200x100 image with maxHeight 50 gives ratio 2 and
					// 100x50; a maxHeight of 0 or less turns scaling off.
					if (maxHeight > 0 && intrinsicHeight > maxHeight) {
						double ratio = (double) intrinsicHeight / maxHeight;
						intrinsicHeight = maxHeight;
						intrinsicWidth = (int) (intrinsicWidth / ratio + 0.5);
					}

					drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
					drawable.clearColorFilter();
					// Multiplying by black zeroes every colour channel and adding green then makes
					// each pixel pure green, while the alpha channel keeps the image's shape.
					if (applyTint) {
						drawable.setColorFilter(new LightingColorFilter(
								Color.BLACK, tintColor));
					}
				} catch (Exception e) {
					// do nothing
				}

				// A failed lookup falls back to an empty oval of zero size, so the tag takes no
				// room in the text.
				if (drawable == null) {
					drawable = new ShapeDrawable(new OvalShape());
					drawable.setBounds(0, 0, 0, 0);
				}

				return drawable;
			}
		};

		Spanned spanned = (Spanned) Html.fromHtml(source, imgGetter, null);
		ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		if (spans != null && spans.length > 0) {
			for (ImageSpan span : spans) {
				// Align inline images to the text baseline via the hidden field
				try {
					// Reflection on a non-public field; if it is missing or inaccessible, the span
					// keeps its default alignment.
					Field mVerticalAlignment = DynamicDrawableSpan.class
							.getDeclaredField("mVerticalAlignment");
					mVerticalAlignment.setAccessible(true);
					mVerticalAlignment.setInt(span, DynamicDrawableSpan.ALIGN_BASELINE);
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		return spanned;
	}
}
