/*
 * Stand-in for appcompat's ActionBar: hands each call on to the platform action bar.
 */
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public boolean isShowing() {
		return bar.isShowing();
	}

	public void show() {
		bar.show();
	}

	public void hide() {
		bar.hide();
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
