// Stand-in for the support library's ActionBar (android.support.v7.app), minified names kept as the app calls them.
// It wraps the platform action bar.
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void a() {
		bar.show();
	}

	public void b() {
	}

	public void c(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void a(boolean homeAsUp) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
