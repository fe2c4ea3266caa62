package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * Image view that fetches its bitmap from a URL through an ImageLoader, holding at most one
 * pending request in imageContainer and cancelling it when the URL changes or the view is
 * detached.
 */
public class NetworkImageView extends ImageView {
	private String url;
	private int defaultImageId;
	private int errorImageId;
	private ImageLoader imageLoader;
	private ImageLoader.ImageContainer imageContainer;

	public NetworkImageView(Context context) {
		this(context, null);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets URL of the image that should be loaded into this view and starts loading it once the view's size allows.
	 * 
	 * NOTE: If applicable, {@link NetworkImageView#setDefaultImageResId(int)} should be called prior to calling this function.
	 * 
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param imageLoader
	 *            ImageLoader that will be used to make the request.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// Only stores the URL and loader; nothing loads until the view has a size or is
		// wrap-content in both directions, so a later onLayout starts the request.
		this.url = url;
		this.imageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNeeded(false);
	}

	/**
	 * Sets the default image resource ID to be used for this view until the attempt to load it completes.
	 */
	public void setDefaultImageResId(int defaultImage) {
		// Read when a load starts or a response arrives, so it must be set before setImageUrl for
		// the placeholder to show at once.
		defaultImageId = defaultImage;
	}

	/**
	 * Sets the error image resource ID.
	 */
	public void setErrorImageResId(int errorImage) {
		errorImageId = errorImage;
	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * 
	 * @param isInLayoutPass
	 *            True if this was invoked from a layout pass, false otherwise.
	 */
	private void loadImageIfNeeded(final boolean isInLayoutPass) {
		int width = getWidth();
		int height = getHeight();
		// With wrap-content in both directions the view may stay 0x0 until it has an image, so the
		// load must not wait for a size.
		boolean isFullyWrapContent = getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
		// if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content view, hold off on loading the image.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old requests and clear the currently loaded image.
		if (TextUtils.isEmpty(url)) {
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			showDefaultImage();
			return;
		}

		// if there was an old request in this view, check if it needs to be canceled.
		if (imageContainer != null && imageContainer.b != null) {
			if (imageContainer.b.equals(url)) {
				// if the request is from the same URL, return.
				return;
			} else {
				// if there is a pre-existing request, cancel it if it's fetching a different URL.
				imageContainer.cancelRequest();
				showDefaultImage();
			}
		}

		// the pre-existing image has been cancelled, so we need to launch the new request.
		ImageLoader loader = imageLoader;
		String requestUrl = url;
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
				// if this was an immediate response that was delivered inside of a layout pass do not set the image
				// immediately as it will trigger a requestLayout inside of a layout. Instead, defer setting the image by posting back to the main thread.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}
				
				if (response.a != null) {
					setImageBitmap(response.a);
				} else {
					// A response with no bitmap, such as the immediate one for a cache miss,
					// leaves the default image up; with no default id the view is left unchanged.
					if (defaultImageId != 0) {
						setImageResource(defaultImageId);
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImageId != 0) {
					setImageResource(errorImageId);
				}
			}
		};

		// The loader's cache and in-flight map are used without locks, so every call must come
		// from the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
		}
		String cacheKey = new StringBuilder(requestUrl.length() + 12).append("#W0#H0").append(requestUrl).toString();
		Bitmap cachedBitmap = loader.b.a(cacheKey);
		ImageLoader.ImageContainer container;
		if (cachedBitmap != null) {
			container = loader.new ImageContainer(cachedBitmap, requestUrl, null, null);
			listener.onResponse(container, true);
		} else {
			container = loader.new ImageContainer(null, requestUrl, cacheKey, listener);
			// Even on a miss the listener gets an immediate call with a null bitmap, so the
			// placeholder shows before the network answers.
			listener.onResponse(container, true);
			// join a request already running for the same key, or start a new one
			ImageLoader.BatchedImageRequest batchedRequest = loader.c.get(cacheKey);
			// Requests sharing a key are batched: a second view for the same URL adds its
			// container to the running request instead of issuing another.
			if (batchedRequest != null) {
				batchedRequest.a.add(container);
			} else {
				ImageRequest request = new ImageRequest(requestUrl, new ImageLoader$1(loader, cacheKey), Bitmap.Config.RGB_565,
						new ImageLoader$2(loader, cacheKey));
				loader.a.a(request);
				loader.c.put(cacheKey, loader.new BatchedImageRequest(request, container));
			}
		}
		// Stored last so the URL comparison above sees this request on the next pass.
		imageContainer = container;
	}

	private void showDefaultImage() {
		if (defaultImageId != 0) {
			setImageResource(defaultImageId);
		} else {
			// clear the image as the image could've been previously set to an old value from a recycled view.
			setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Called on every layout pass, so the first pass with a real size starts the load that
		// setImageUrl had deferred.
		loadImageIfNeeded(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			// Clears the bitmap so a view that is recycled and reattached does not show the old
			// image before its new one loads.
			setImageBitmap(null);
			imageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
}
