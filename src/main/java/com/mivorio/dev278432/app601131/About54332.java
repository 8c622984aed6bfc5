/*
 * Shows an about screen: under a toolbar it fills a name, title and HTML description from string
 * resources, reveals a link button for each non-empty URL string, and loads a banner ad into a
 * content layout. Each piece is changed only when its view exists in the layout and its string is
 * non-empty, so blank resources leave the view as the layout defines it. Clicking a button goes
 * through openUrl, which sends web URLs to a browser and other URLs to an intent, showing a toast
 * when either fails. Most lifecycle overrides only forward to MivorioActivity.
 */
package com.mivorio.dev278432.app601131;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The About54332 activity
 */
public class About54332 extends MivorioActivity {


	private int lastState = -1;

    /**
     * Static, so one ParentChecker is shared by every instance of this activity.
     */
    private static ParentChecker navHelper = new ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "About";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.About54332_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        // Answers whether the parent screen can be reached by asking the shared checker with the
        // fixed key "material".
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Starts at -1, so the check in onCreate always fetches the theme id on the first creation of
	 * each instance.
	 */
	int themeId = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.about_us_main);
	}

	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeHelper.applyTheme(this);

		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

        setToolbarTitle(R.string.About54332_activity_title);

		// The same pattern repeats for each text: find the view, skip it when absent, and set the
		// text and make it visible only when the string is not empty.
		TextView title = (TextView)findViewById(R.id.name);
		if (title != null) {
			String name = getString(R.string.About54332_name);
			if (!name.equals("")) {
				title.setText(name);
				title.setVisibility(View.VISIBLE);
			}
		}

		// Reuses the title variable for the title view once the name view is done.
		title = (TextView)findViewById(R.id.title);
		if (title != null) {
			String text = getString(R.string.About54332_title);
			if (!text.equals("")) {
				title.setText(text);
				title.setVisibility(View.VISIBLE);
			}
		}

		TextView description = (TextView) findViewById(R.id.description);
		if (description != null) {
			String text = getString(R.string.About54332_description);
			if (!text.equals("")) {
				// The description string is parsed as HTML, so markup in the resource is rendered
				// rather than shown literally.
				description.setText(Html.fromHtml(text));
				description.setVisibility(View.VISIBLE);
			}
		}

		// The container turns visible as soon as any one of the five buttons has a URL; if all
		// five strings are empty it keeps the layout's own visibility.
		RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.buttonLayout);
		if (buttonLayout != null) {
			ImageView facebook = (ImageView) findViewById(R.id.aboutUsFacebook);
			if (facebook != null) {
				// Captured as final so this button's click listener keeps its own URL.
				final String url = getString(R.string.About54332_facebook);
				if (!url.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					facebook.setVisibility(View.VISIBLE);
					facebook.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openUrl(url);
						}

					});
				}
			}

			ImageView twitter = (ImageView) findViewById(R.id.aboutUsTwitter);
			if (twitter != null) {
				final String url = getString(R.string.About54332_twitter);
				if (!url.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					twitter.setVisibility(View.VISIBLE);
					twitter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openUrl(url);
						}

					});
				}
			}

			ImageView linkedIn = (ImageView) findViewById(R.id.aboutUsLinkedIn);
			if (linkedIn != null) {
				final String url = getString(R.string.About54332_linkedin);
				if (!url.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					linkedIn.setVisibility(View.VISIBLE);
					linkedIn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openUrl(url);
						}

					});
				}
			}


			ImageView googlePlus = (ImageView) findViewById(R.id.aboutUsGooglePlus);
			if (googlePlus != null) {
				final String url = getString(R.string.About54332_googleplus);
				if (!url.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					googlePlus.setVisibility(View.VISIBLE);
					googlePlus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openUrl(url);
						}

					});
				}
			}

			ImageView website = (ImageView) findViewById(R.id.aboutUsWebsite);
			if (website != null) {
				final String url = getString(R.string.About54332_website);
				if (!url.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					website.setVisibility(View.VISIBLE);
					website.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openUrl(url);
						}

					});
				}
			}
		}

		LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout; onDelayedAdLoad repeats this same load later.
		AdManager.loadBanner(this, contentAdView);
	}

	/**
	 * Called when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called when the activity starts.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Called when the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Looks the ad layout up again instead of keeping a reference, then loads the banner after
		// the base class's delayed handling.
		LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdView);
	}

	/**
	 * Called when the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when the activity pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public final void openUrl(String url) {
		// Non-web URLs are handed to an intent; if no app can take it, the
		// ActivityNotFoundException becomes a short toast and the method returns without trying a
		// browser.
		if (!IntentLauncher.isWebUrl(url)) {
			try {
				IntentLauncher.startIntentUrl(this, url);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// Web URLs go to the browser; a false result shows a toast whose message is formatted with
		// the URL.
		if (!IntentLauncher.openInBrowser(this, url)) {
			String msg = getString(R.string.failed_to_open_url, url);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
