package com.tornelio.milindgaba;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// A missing toolbar is only logged; getSupportActionBar() may then return null, in which
		// case the action bar setup below is skipped.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a();
			actionBar.c(false);
			actionBar.b();
			actionBar.a(true);
			actionBar.b(true);
			// The title fills the app name into the about_dialog_title format string.
			actionBar.a(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// Setup version text
		final TextView appVersion = (TextView)findViewById(R.id.app_version);
		if(appVersion != null) {
			String htmlText = getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this));
			// The version string goes through Html.fromHtml, so markup in the resource is rendered
			// as styling rather than shown as text.
			appVersion.setText(Html.fromHtml(htmlText));
		}

		// Setup developer text
		final TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
		if(appDeveloper != null) {
			String htmlText = getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>");
			appDeveloper.setText(Html.fromHtml(htmlText));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		// Setup build number text
		final TextView buildVersion = (TextView)findViewById(R.id.build_version);
		if (buildVersion != null) {
			String htmlText = getString(R.string.about_dialog_build_version, "5.1.1/457");
			// Unlike the version and developer texts, this one is set without Html.fromHtml, so
			// any markup in the resource appears literally.
			buildVersion.setText(htmlText);
		}

		// Setup copyright text
		final TextView copyright = (TextView)findViewById(R.id.copyright);
		if (copyright != null) {
			Integer year = 2018;
			String copyrightText = getString(R.string.about_dialog_copyright, year.toString());
			copyright.setText(copyrightText);
		}

		// Display notice about anonymous data collection if enabled
		final View analyticsNotice = findViewById(R.id.analytics_notice);
		if(analyticsNotice != null) {
			// The notice is shown only while Tracking reports collection enabled; otherwise GONE
			// also removes its space from the layout.
			analyticsNotice.setVisibility(Tracking.isEnabled() ? View.VISIBLE : View.GONE);
		}

		final View separator = findViewById(R.id.about_separator);
		if(separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		final View aboutAndromo = findViewById(R.id.about_andromo);
		if(aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}

		final View logo = findViewById(R.id.andromo_logo);
		if(logo != null) {
			logo.setVisibility(View.GONE);
		}

		final View banner = findViewById(R.id.andromo_banner);

		if(banner != null) {
			banner.setVisibility(View.GONE);
		}

		final TextView customText = (TextView)findViewById(R.id.custom_text);

		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// The toolbar's home item closes this screen; the event is still passed to super,
			// whose result is returned.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
