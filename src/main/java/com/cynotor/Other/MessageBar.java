/*
 * Keeps one message bar per activity. getInstance holds a static instance and replaces it when
 * asked for a different activity. init inflates the bar into the activity's content view the first
 * time and records whether it hides by itself. show fills in the text, the button label and an
 * optional icon, then makes the bar visible on top. init must run before show, since show reads
 * container.
 */
package com.cynotor.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynotor.R;

/**
 * A bar over the bottom of the activity's content with a message and one action button.
 */
public class MessageBar {

	private static final int HIDE_DELAY = 3000;
	private static MessageBar instance;
	private Activity activity;
	private View container;
	private boolean close;

	public static interface OnMessageClickListener {
		public void onMessageClick();
	}

	public static MessageBar getInstance(Activity activity) {
		// A different activity gets a fresh bar, and the previous instance and its views are
		// dropped.
		if(instance == null || instance.activity != activity) {
			instance = new MessageBar();
			instance.activity = activity;
		}
		
		return instance;
	}

	/**
	 * Adds the bar to the activity's content once; with close true it hides by itself after a
	 * few seconds.
	 */
	public void init(Activity activity, boolean close) {
		this.close = close;
		if(container == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			container = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(container);
		}
	}

	public void show(String message, String action, int icon, final OnMessageClickListener listener) {
		TextView messageView = (TextView) container.findViewById(R.id.mbMessage);
		TextView button = (TextView) container.findViewById(R.id.mbButton);
		messageView.setText(message);
		button.setText(action);
		// -1 leaves the button's drawables as they were.
		if(icon != -1) button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.setVisibility(View.GONE);
				if(listener != null) listener.onMessageClick();
			}
		});
		container.setVisibility(View.VISIBLE);
		container.bringToFront();
		
		if(close) {
			// Each show posts its own hide 3000 ms later, and earlier posts are not removed.
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					container.setVisibility(View.GONE);
				}
			}, HIDE_DELAY);
		}
	}
}
