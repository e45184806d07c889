package com.valvobex.utils.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

/**
 * Wraps a scrolling view whose first row is a header: pulling down at the top reveals the header,
 * and letting go once the whole header shows starts a refresh, which lasts until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * PULL while the header shows only partly, RELEASE once it shows fully, and REFRESHING from
	 * letting go until onRefreshComplete.
	 */
	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	// Holds the header layout; its top padding hides the part of the header not pulled yet.
	protected FrameLayout header;
	protected T refreshableView;

	private View headerContent;
	private View image;
	private View progress;
	private TextView text;
	private int headerHeight;

	private int state = STATE_PULL;
	/**
	 * -1 means no pull has started. Any value of 0 or more is the finger's y where the list was at
	 * its top.
	 */
	private float startY = -1;
	private OnRefreshListener<T> onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		header = new FrameLayout(context);
		headerContent = LayoutInflater.from(context).inflate(ValvobexResources
				.getResourceId("layout/valvobex_pull_to_refresh_header"), header, false);
		header.addView(headerContent);
		image = headerContent.findViewById(ValvobexResources
				.getResourceId("id/valvobexPullToRefreshImage"));
		progress = headerContent.findViewById(ValvobexResources
				.getResourceId("id/valvobexPullToRefreshProgress"));
		text = (TextView) headerContent.findViewById(ValvobexResources
				.getResourceId("id/valvobexPullToRefreshText"));
		// Sets the pull text and icon before measuring, so the height is taken with that content.
		setState(STATE_PULL);
		// UNSPECIFIED gives the header's natural height, since it has not been laid out yet. This
		// height is how far one must pull to refresh.
		headerContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerContent.getMeasuredHeight();
		// Starts hidden, with a top padding of minus the full height.
		showHeader(0);

		// Made only after header exists, because the subclass puts header in as its first row.
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Makes the wrapped view with header as its first row.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the wrapped view is scrolled to its very top.
	 */
	protected abstract boolean isReadyForPull();

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Hides the header again; called after every refresh, and harmless when none runs.
	 */
	public void onRefreshComplete() {
		setState(STATE_PULL);
		showHeader(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While refreshing the pull is not tracked, but the event still reaches the wrapped view.
		if (state != STATE_REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A touch that starts mid-list gets its start point later, on the first move at
				// which the top is reached.
				if (startY < 0 && isReadyForPull()) {
					startY = event.getY();
				}
				if (startY >= 0) {
					// Half the finger's way, so the header follows more slowly than the finger.
					int pulled = (int) Math.max(0, (event.getY() - startY) / 2);
					// Scrolled away from the top: the next pull starts where the top is reached.
					if (pulled == 0 && !isReadyForPull()) {
						startY = -1;
					}
					showHeader(pulled);
					// pulled > 0 keeps a header of height 0 from going straight to RELEASE.
					setState(pulled > 0 && pulled >= headerHeight ? STATE_RELEASE : STATE_PULL);
				}
				break;
			case MotionEvent.ACTION_UP:
			// A cancel after a full pull starts a refresh just as a lift does.
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (state == STATE_RELEASE) {
					setState(STATE_REFRESHING);
					showHeader(headerHeight);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh(this);
					}
				} else {
					showHeader(0);
				}
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private void showHeader(int height) {
		// With headerHeight 80, a height of 30 gives padding -50, showing the bottom 30 px;
		// heights above 80 stop at padding 0.
		header.setPadding(0, Math.min(height, headerHeight) - headerHeight, 0, 0);
	}

	private void setState(int newState) {
		state = newState;
		image.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		// The arrow turns over to show that letting go will refresh.
		image.setRotation(state == STATE_RELEASE ? 180 : 0);
		progress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		String name = "string/valvobex_text_pull_down_to_refresh";
		if (state == STATE_RELEASE) {
			name = "string/valvobex_text_release_to_refresh";
		} else if (state == STATE_REFRESHING) {
			name = "string/valvobex_text_loading";
		}
		text.setText(getContext().getString(ValvobexResources.getResourceId(name)));
	}
}
