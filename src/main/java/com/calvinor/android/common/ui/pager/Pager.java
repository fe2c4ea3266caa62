/*
 * Lays out child views side by side as fixed-width pages and moves between them by horizontal
 * drags, flings, arrow-key focus moves or direct calls. When a page is narrower than the view, it
 * is centered. onInterceptTouchEvent and onTouchEvent share touchState and the last touch point: a
 * drag starts once movement passes the touch slop, and on release a target page is chosen.
 * scrollToPage stores that page in pendingPage and starts a Scroller animation. computeScroll
 * advances the animation each frame and copies pendingPage into currentPage when it ends.
 * dispatchDraw reports scrolls and page arrivals to listeners, and the saved state keeps the
 * current page.
 */
package com.calvinor.android.common.ui.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A Pager allows paging between multiple child views.
 * 
 * 
 */
public class Pager extends ViewGroup {

	/**
	 * Both methods are called from dispatchDraw, so onScrolled fires on every redraw, not only
	 * when the scroll position changes.
	 */
	public interface OnScrollListener {
		/**
		 * Notifies the listener that the pager has been scrolled.
		 */
		public void onScrolled();

		/**
		 * Notifies the listener that the current page has changed.
		 */
		public void onPageChanged();
	}

	/**
	 * Created on the first touch event and recycled only when a release ends a drag.
	 */
	private VelocityTracker velocityTracker;

	private boolean firstLayout = true;

	/**
	 * No drag is in progress
	 */
	private static final int TOUCH_STATE_READY = 0;

	/**
	 * User is currently scrolling towards a page
	 */
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Once this is SCROLLING, every later move is intercepted, so children stop receiving the
	 * gesture.
	 */
	private int touchState = TOUCH_STATE_READY;

	/**
	 * The measured width of each page and the width set by the user (-1 for
	 * full width)
	 */
	private int pageWidth, configuredPageWidth;

	/**
	 * The committed page; while an animation runs, the target waits in pendingPage.
	 */
	private int currentPage;

	/**
	 * -1 means no animated page change is outstanding.
	 */
	private int pendingPage = -1;

	/**
	 * Distance in pixels, from the system configuration, that a finger must move on one axis
	 * before it counts as a drag.
	 */
	private int touchSlop;

	/**
	 * Fling speed cap in pixels per second, scaled by density; at density 2 it is 8000.
	 */
	private int maxFlingVelocity;

	/**
	 * Position of the last motion event
	 */
	private float lastTouchX, lastTouchY;

	/**
	 * Whether a long press is still pending
	 */
	private boolean longPressPending;

	/**
	 * The scroller that animates scrolling between pages
	 */
	private Scroller scroller;

	/**
	 * A HashSet, so the order in which listeners are notified is not defined.
	 */
	private Set<OnScrollListener> scrollListeners = new HashSet<OnScrollListener>();

	/**
	 * When set, touch events are ignored
	 */
	boolean locked = false;

	/**
	 * Whether dragging may go past the first and last page (with resistance)
	 */
	boolean looping = true;

	/**
	 * The last page reported to the scroll listeners
	 */
	int lastReportedPage = 1;

	/**
	 * When true, a horizontal drag only starts if the vertical movement stays
	 * within the touch slop
	 */
	private boolean allowYMove = true;

	public Pager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Pager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attribute index 0 is the page width, defaulting to -1 for full width; index 1 is the
		// looping flag, defaulting to true.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Pager);
		configuredPageWidth = a.getDimensionPixelSize(0, -1);
		looping = a.getBoolean(1, true);
		a.recycle();

		scroller = new Scroller(getContext());

		currentPage = 0;
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		float density = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5f makes the int cast round to the nearest value instead of truncating.
		maxFlingVelocity = (int) (4000 * density + 0.5f);
		touchSlop = configuration.getScaledTouchSlop();
	}

	/**
	 * Sets the currently visible page without animation. The page is clamped
	 * to the range of 0 &amp; the Pager's last child.
	 * 
	 * @param page The desired page
	 */
	public void setCurrentPage(int page) {
		// With 5 children, page 9 becomes 4 and -2 becomes 0; with no children, min gives -1 and
		// max turns it into 0.
		currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		scrollTo(getPageOffset(currentPage), 0);
		invalidate();
	}

	/**
	 * Sets the width of each page. The value -1 indicates that the pages should
	 * be measured to full width.
	 * 
	 * @param width The desired width in pixels, or -1
	 */
	public void setPageWidth(int width) {
		// Takes effect at the next measure pass; no relayout is requested here.
		configuredPageWidth = width;
	}

	/**
	 * Gets the page offset by the specified page
	 * 
	 * @param number The page number
	 * @return The position on the x axis of the specified page
	 */
	private int getPageOffset(int number) {
		// Example: a 1080 px view with 800 px pages gives a center offset of 140, so page 2 sits
		// at 1600 - 140 = 1460 and shows centered.
		return (pageWidth * number) - getCenterOffset();
	}

	@Override
	public void computeScroll() {
		// Each animation frame moves the view and posts another draw, which calls back here; once
		// the scroller stops, the target page is committed and the child drawing caches are
		// switched off.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (pendingPage != -1) {
			currentPage = pendingPage;
			pendingPage = -1;
			setChildrenDrawnWithCacheEnabled(false);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (OnScrollListener listener : scrollListeners) {
			// currX is the left edge of the centered page in content coordinates. It is an exact
			// multiple of pageWidth only when a page is fully centered; for example, 1460 + 140 =
			// 1600 divided by 800 gives page 2.
			int currX = getScrollX() + getCenterOffset();
			listener.onScrolled();
			if ((currX % pageWidth) == 0) {
				int lastPage = (currX / pageWidth);
				// onPageChanged fires only when the centered page differs from the one last
				// reported.
				if (lastPage != lastReportedPage) {
					listener.onPageChanged();
					lastReportedPage = lastPage;
				}
			}
		}
	}

	private int getCenterOffset() {
		// Half the width left over beside a narrower page, or 0 when pages fill the view.
		return (getMeasuredWidth() - pageWidth) / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The value -1 selects the full measured width, and a larger configured width is then
		// capped to the view's width.
		pageWidth = configuredPageWidth == -1 ? getMeasuredWidth()
				: configuredPageWidth;
		pageWidth = Math.min(pageWidth, getMeasuredWidth());
		for (int i = 0, count = getChildCount(); i < count; i++) {
			// Every child gets exactly pageWidth, while the pager's own height spec is passed on
			// unchanged.
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(pageWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		// The first measure is the earliest point at which pageWidth is known, so the starting
		// page's scroll position is applied here once.
		if (firstLayout) {
			scrollTo(getPageOffset(currentPage), 0);
			firstLayout = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed left to right from x = 0, each at its measured width; GONE children
		// take no space.
		int count = getChildCount();
		int offset = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(offset, 0, offset + childWidth, child
						.getMeasuredHeight());
				offset += childWidth;
			}
		}
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle,
			boolean immediate) {
		// Returns true when it starts a scroll to the child's page, which also happens if an
		// animation is still running; false means that page is already settled.
		int page = indexOfChild(child);
		if (page != currentPage || !scroller.isFinished()) {
			scrollToPage(page);
			return true;
		}
		return false;
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		int index;
		// Focus goes to the page being animated to, if any, otherwise to the current page; false
		// is returned whatever the child did.
		if (pendingPage != -1) {
			index = pendingPage;
		} else {
			index = currentPage;
		}
		View child = getChildAt(index);
		if (child != null) {
			child.requestFocus(direction, previouslyFocusedRect);
		}
		return false;
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Left or right focus moves that no child handled turn a page when a neighbour exists in
		// that direction; otherwise default handling applies.
		if (direction == View.FOCUS_LEFT) {
			if (currentPage > 0) {
				scrollToPage(currentPage - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (currentPage < getChildCount() - 1) {
				scrollToPage(currentPage + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction) {
		// Only the current page, plus the adjacent page in a left or right search, offers
		// focusables, so focus search cannot jump to distant pages.
		getChildAt(currentPage).addFocusables(views, direction);
		if (direction == View.FOCUS_LEFT) {
			if (currentPage > 0) {
				getChildAt(currentPage - 1).addFocusables(views, direction);
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (currentPage < getChildCount() - 1) {
				getChildAt(currentPage + 1).addFocusables(views, direction);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!locked) {
			int action = event.getAction();
			if ((action == MotionEvent.ACTION_MOVE)
					&& (touchState != TOUCH_STATE_READY)) {
				return true;
			} else {
				float x = event.getX(), y = event.getY();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					lastTouchX = x;
					lastTouchY = y;
					longPressPending = true;
					// A touch that lands while an animation runs starts in SCROLLING, so the pager
					// takes the gesture at once.
					touchState = scroller.isFinished() ? TOUCH_STATE_READY
							: TOUCH_STATE_SCROLLING;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					setChildrenDrawnWithCacheEnabled(false);
					touchState = TOUCH_STATE_READY;
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchState == TOUCH_STATE_READY) {
						startDragIfNeeded(x, y);
					}
					break;
				}
				// Returning true takes the gesture from the children, and the framework sends them
				// ACTION_CANCEL.
				return (touchState != TOUCH_STATE_READY);
			}
		}
		return false;
	}

	public void setAllowYMove(boolean allowYMove) {
		this.allowYMove = allowYMove;
	}

	private void startDragIfNeeded(float x, float y) {

		// Example with slop 16 and allowYMove set: 20 px sideways and 5 px down starts a drag, but
		// 20 px sideways and 30 px down counts only as a vertical move, which starts no drag yet
		// still cancels the long press.
		int yDiff = (int) Math.abs(y - lastTouchY);
		boolean yMoved = yDiff > touchSlop;

		int xDiff = (int) Math.abs(x - lastTouchX);
		boolean xMoved = xDiff > touchSlop;

		if (allowYMove) {
			xMoved = xMoved && !yMoved;
		}

		if (xMoved || yMoved) {

			if (xMoved) {
				touchState = TOUCH_STATE_SCROLLING;
				enableChildDrawingCache();
			}

			// The long press on the current page is cancelled only once per gesture, because the
			// flag is cleared here.
			if (longPressPending) {
				longPressPending = false;
				try {
					getChildAt(currentPage).cancelLongPress();
				} catch (Exception e) {

				}
			}
		}
	}

	private void enableChildDrawingCache() {
		// The caches stay on until computeScroll ends the animation, or until intercept sees an up
		// or cancel.
		setChildrenDrawingCacheEnabled(true);
		setChildrenDrawnWithCacheEnabled(true);
	}

	public void setLocked(boolean aLocked) {
		locked = aLocked;
	}

	@Override
	public void removeAllViews() {
		// Locking makes both touch handlers ignore events while the children are removed and the
		// view returns to page 0.
		locked = true;
		scroller.abortAnimation();
		pendingPage = -1;
		super.removeAllViews();
		invalidate();
		scrollTo(0, 0);
		currentPage = 0;
		locked = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!locked) {
			// Every event, the down included, is added so the velocity covers the whole gesture.
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			int action = event.getAction();
			float x = event.getX(), y = event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				lastTouchX = x;
				break;
			case MotionEvent.ACTION_UP:
				if (touchState == TOUCH_STATE_SCROLLING) {
					final VelocityTracker velocityTracker1 = velocityTracker;
					// Units of 1000 give pixels per second.
					velocityTracker1.computeCurrentVelocity(1000);

					int velocityX = (int) velocityTracker1.getXVelocity();

					if (velocityX < 0) {
						velocityX = Math.max(velocityX, -maxFlingVelocity);
					} else if (velocityX > 0) {
						velocityX = Math.min(velocityX, maxFlingVelocity);
					}

					// A rightward finger speed above 500 px/s goes to the previous page, and a
					// leftward one to the next page; otherwise the nearest page is chosen.
					if (velocityX > 500 && currentPage > 0) {
						scrollToPage(currentPage - 1);
					} else if (velocityX < -500
							&& currentPage < getChildCount() - 1) {
						scrollToPage(currentPage + 1);
					} else {
						// Example: scrollX 1460, width 1080 and pageWidth 800 give (1460 + 540) /
						// 800 = 2; the result is clamped into the range of child indices.
						int whichPage = (getScrollX() + (getWidth() / 2))
								/ pageWidth;
						if (whichPage < 0) {
							whichPage = 0;
						}
						scrollToPage(whichPage > getChildCount() - 1 ? getChildCount() - 1
								: whichPage);
					}

					if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
				}
				touchState = TOUCH_STATE_READY;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_STATE_READY) {
					startDragIfNeeded(x, y);
				} else if (touchState == TOUCH_STATE_SCROLLING) {
					// delta is positive when the finger moves left, which scrolls toward later
					// pages.
					int delta = (int) (lastTouchX - x);
					lastTouchX = x;
					int count = getChildCount();

					// For example, a 30 px move past the first page or past the last child's left
					// edge scrolls only 15 px.
					if (looping) {
						// Halve the movement past either end to resist over-scrolling
						if ((getScrollX() < 0)
								|| (count > 0 && getScrollX() > getChildAt(
										count - 1).getLeft())) {
							delta = delta / 2;
						}
						scrollBy(delta, 0);
					} else {
						// Without looping the drag is clamped: scrollX 20 with delta -50 scrolls
						// -20 and stops at 0, and on the right side it stops where the last
						// child's right edge meets the view's edge.
						if (delta < 0) {
							if (getScrollX() > 0) {
								scrollBy(Math.max(-getScrollX(), delta), 0);
							}
						} else if (delta > 0) {
							if (count > 0) {
								final int rightEdge = getChildAt(count - 1)
										.getRight()
										- getScrollX() - getWidth();
								if (rightEdge > 0) {
									scrollBy(Math.min(rightEdge, delta), 0);
								}
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				touchState = TOUCH_STATE_READY;
				break;
			default:
				break;
			}
			// Every event is consumed while unlocked, so the rest of the gesture keeps arriving
			// here.
			return true;
		}
		return false;
	}

	private void scrollToPage(int page) {
		enableChildDrawingCache();
		// Focus is cleared from the current page's child only when moving to a different page, so
		// a page scrolled off screen does not keep focus.
		boolean needsRepaint = page != currentPage;
		pendingPage = page;
		View focused = getFocusedChild();
		if (focused != null && needsRepaint && focused == getChildAt(currentPage)) {
			focused.clearFocus();
		}

		final int newX = getPageOffset(page);
		int delta = newX - getScrollX();
		// The duration is 2 ms per pixel, so an 800 px move takes 1600 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	public static class SavedState extends BaseSavedState {
		/**
		 * -1 means no page was saved, and restoring then keeps the current page.
		 */
		int page = -1;

		/**
		 * Reads in the order writeToParcel writes: the superclass state first, then the page.
		 */
		private SavedState(Parcel in) {
			super(in);
			page = in.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(page);
		}

		/**
		 * Parcelable requires this creator to rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.page = currentPage;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		if (savedState.page != -1) {
			currentPage = savedState.page;
		}
	}
}
