package com.valvobex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that tells its listener, on the UI thread, once a drag or fling has come
 * to rest.
 */
public class ValvobexHorizontalScrollView extends HorizontalScrollView
{
	/**
	 * Milliseconds the offset must stay unchanged before scrolling counts as stopped.
	 */
	private static final int STOP_DELAY = 100;
	
	private ValvobexHorizontalScrollViewListener listener;
	
	/**
	 * This is one fixed instance, so removeCallbacks can cancel a pending report. Posting it on
	 * the view makes it run on the UI thread.
	 */
	private Runnable scrollStopped = new Runnable()
	{
		@Override
		public void run()
		{
			// If the listener is cleared after the report was posted, the report is dropped.
			if (listener != null)
			{
				listener.onScrollStopped();
			}
		}
	};
	
	public ValvobexHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setListener(ValvobexHorizontalScrollViewListener aListener)
	{
		listener = aListener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Every change puts the report off again, so it comes once the offset has rested.
		removeCallbacks(scrollStopped);
		postDelayed(scrollStopped, STOP_DELAY);
	}
	
	public interface ValvobexHorizontalScrollViewListener
	{
		void onScrollStopped();
	}
}
