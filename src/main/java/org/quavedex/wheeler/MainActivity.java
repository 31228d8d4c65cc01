/*
 * Hosts the wheel calculator tabs in a view pager, with a navigation drawer, an ad banner and
 * saving and loading of wheelsets through the content provider. The pager adapter's saveState()
 * bundle is the shared source of truth. Its "hash" is compared with dirtyHash to prefix the title
 * with "*", its first tab bundle is formatted into share text, and the whole bundle becomes the
 * save dialog's arguments. wheelsetId holds the loaded wheelset, or -1 for none. It is set from
 * the wheelsets screen, restored state or listeners, and reloaded by LoadWheelsetTask off the main
 * thread. It is reset when starting anew or when the content observer's async query finds the row
 * gone.
 */
package org.quavedex.wheeler;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crash.FirebaseCrash;
import com.viewpagerindicator.TitlePageIndicator;

import org.quavedex.wheeler.data.WheelerContract;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Wheeler Activity: ties together all the components of the app.
 * 
 */
public class MainActivity extends BillingBaseActivity implements
		NavigationView.OnNavigationItemSelectedListener, WheelsetListener {

	/**
	 * The tabs adapter used by the view pager.
	 */
	private TabsPagerAdapter pagerAdapter;

	/**
	 * The navigational drawer layout for this activity.
	 */
	private DrawerLayout drawerLayout;

	/**
	 * The toggle for the navigational drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * The navigational side menu.
	 */
	private NavigationView navigationView;

	/**
	 * The observer to a content provider change.
	 */
	private ContentObserver wheelsetObserver;

	/**
	 * Query handler used to check if the current wheelset still exists.
	 */
	private WheelsetQueryHandler queryHandler;

	/**
	 * Ad view shown on this activity.
	 */
	private AdView adView;

	/**
	 * Delays the initial refresh of the saved state.
	 */
	private final Timer timer = new Timer();

	/**
	 * Main thread handler.
	 */
	private final Handler handler = new Handler();

	boolean pending = false;

	/**
	 * Hash code used to tell if the last save state has changed.
	 */
	private int dirtyHash = 0;

	/**
	 * ID of the currently loaded wheelset, -1 if none.
	 */
	private long wheelsetId = -1;

	/**
	 * The main toolbar for the calc screen.
	 */
	private Toolbar toolbar;

	/**
	 * Runnable used when processing a timer.
	 */
	private final Runnable refreshTask = new Runnable() {
		// Runs on the main thread after the first-start delay, taking whatever state the fragments
		// hold at that moment as the unsaved-changes baseline.
		@Override
		public void run() {

			// Mark the current state as saved and refresh the title.
			markSaved();
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set a Toolbar to replace the ActionBar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Must come before getSupportActionBar(), which returns null until a toolbar or action bar
		// has been installed.
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// Find our drawer view.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Binds the drawer to the toolbar's home button, so opening and closing animate the
		// indicator and taps on it reach onOptionsItemSelected through drawerToggle.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);

		// Set the drawer toggle as the DrawerListener.
		getSupportActionBar().setHomeAsUpIndicator(
				R.drawable.ic_menu_white_24dp);
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);

		pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(),
				getApplicationContext());
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// Keeps pages within three positions of the current one alive, so the fragments reached by
		// index (0, 2, count-2, count-1) keep their views and state while other tabs are shown.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		TitlePageIndicator tabIndicator = (TitlePageIndicator) findViewById(R.id.pager_title_tripe);
		tabIndicator.setViewPager(viewPager);

		// The listener goes on the indicator rather than the pager, because setViewPager makes the
		// indicator the pager's own listener and it forwards page events on.
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Nothing to do.
			}

			@Override
			public void onPageSelected(int position) {

				// Get the photos fragment.
				PhotoFragment photoFragment = (PhotoFragment) pagerAdapter
						.findFragmentAt(2);
				// Position 2 is treated as the photos tab; the fragment is fetched before
				// branching because both branches use it.
				if (position == 2) {

					// On the photos tab, hide the keyboard.
					InputMethodManager imm = (InputMethodManager) // NOSONAR
					getSystemService(Context.INPUT_METHOD_SERVICE);
					// With no focused view there is no window token to hide the keyboard from, so
					// the call is skipped.
					if (getCurrentFocus() != null && imm != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), 0);
					}

					// Check if we have storage permissions, else request them.
					if (!photoFragment.hasStoragePermission()) {
						// The answer arrives in onRequestPermissionsResult, which loads the photos
						// only when the permission is granted.
						requestStoragePermission();
					}
				} else {

					// End any action mode of the gallery.
					GalleryAdapter galleryAdapter = photoFragment.getAdapter();
					// Leaving the photos tab ends any open gallery action mode, so its selection
					// and contextual bar do not linger over other tabs.
					if (galleryAdapter != null && galleryAdapter.actionMode != null) {
						galleryAdapter.actionMode.finish();
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Nothing to do.
			}
		});

		// Create a query handler to asynchronously check our wheelset if
		// needed.
		queryHandler = new WheelsetQueryHandler(getContentResolver());

		// Create a content observer to react to any system initiated changes.
		wheelsetObserver = new WheelsetObserver(this);
		// With notifyForDescendants false, only notifications for exactly this URI trigger the
		// observer, not for URIs beneath it. The handler is created first because the observer
		// uses it.
		getContentResolver().registerContentObserver(
				WheelerContract.CONTENT_URI, false, wheelsetObserver);

		navigationView = (NavigationView) findViewById(R.id.navigation);
		navigationView.setNavigationItemSelectedListener(this);

		// Only on first start. After recreation, onRestoreInstanceState has already restored
		// dirtyHash, and re-baselining would hide unsaved changes.
		if (savedInstanceState == null) {
			// On first start, refresh the saved state with a 200 ms delay.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the refresh is posted to the
					// main-thread handler because markSaved changes the action bar title.
					handler.post(refreshTask);
				}
			}, 200);
		}

		adView = (AdView) findViewById(R.id.adView);
		// The banner stays hidden until an ad actually loads; the request itself is issued from
		// onAdsRequired.
		adView.setAdListener(new AdListener() {

			/**
			 * Shows the ad view.
			 */
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}

			/**
			 * Code to be executed when an ad request fails.
			 * 
			 * @param errorCode
			 *            the error code of the failure.
			 */
			@Override
			public void onAdFailedToLoad(int errorCode) {
				adView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Initialize the standard action bar and tabs menu
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Get the menu inflater from this activity.
		final MenuInflater inflater = getMenuInflater();

		// Inflate the menu for this activity.
		inflater.inflate(R.menu.calc, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		// Unregisters the observer and stops the timer so neither calls back into a destroyed
		// activity.
		getContentResolver().unregisterContentObserver(wheelsetObserver);
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Keys must match those written in onSaveInstanceState. LoadWheelsetTask ignores ids of
		// zero or less, so a restored -1 reloads nothing.
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the hash of the last saved state.
		dirtyHash = savedInstanceState.getInt("DIRTY_HASH");

		// Restore the current wheelset ID.
		wheelsetId = savedInstanceState.getLong("CURRENT_WHEELSET_ID");

		// Reload the wheelset.
		new LoadWheelsetTask().execute(wheelsetId, getContentResolver());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the relevant data.
		outState.putInt("DIRTY_HASH", dirtyHash);

		// Save the current value.
		outState.putLong("CURRENT_WHEELSET_ID", wheelsetId);

		// Delegate to super.
		super.onSaveInstanceState(outState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to handled. Only items that neither the drawer toggle nor the switch recognise
		// fall through to super.
		boolean handled = true;

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event.
		if (!drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {

			case R.id.action_new:
				startNewWheelset();
				break;

			case R.id.action_save:
				saveWheelset();
				break;

			case R.id.action_share:
				shareWheelset();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only leaves the activity when the drawer is already
		// closed.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// syncState runs here, after onRestoreInstanceState, so the toggle icon matches the
		// restored open or closed state of the drawer.
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pass configuration changes to drawer toggle.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The title is recomputed on every resume, because the state may have changed while
		// another screen was in front.
		navigationView.setCheckedItem(R.id.nav_calculator);
		super.onResume();
		refreshTitle();
	}

	/**
	 * Builds a plain-text summary from tab "0" of the saved state and offers it to any app that
	 * accepts ACTION_SEND. Every label is always written, but a value only when its key exists.
	 * Numbers use the configured locale, so the decimal separator follows it. Measurements get one
	 * decimal and precise lengths two, e.g. erd 601.54 becomes " 601.5 " followed by the unit
	 * string.
	 */
	private void shareWheelset() {

		// Log the event to analytics.
		analytics.logEvent("share_wheelset", null);

		// Get the save (and text) state.
		Bundle saveState = pagerAdapter.saveState();
		String uom = getResources().getString(R.string.uom_mm);

		// Get the first bundle.
		Bundle state = saveState.getBundle("0");
		// Without a calculator bundle nothing is shared and no feedback is shown.
		if (state != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// NEW_DOCUMENT opens the target as its own recents entry on Lollipop and later. Older
			// versions use CLEAR_WHEN_TASK_RESET so the target is dropped when the task is reset.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
			intent.setType("text/plain");

			String subject = getResources().getString(R.string.share_subject);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);

			// Get the locale.
			Locale locale = getResources().getConfiguration().locale;
			Resources res = getResources();
			StringBuilder emailBuilder = new StringBuilder();
			emailBuilder.append(res.getString(R.string.share_initial_values))
					.append("\n");

			emailBuilder.append(res.getString(R.string.share_rim_erd));
			if (state.containsKey("erd")) {
				emailBuilder.append(" ").append(
						String.format(locale, "%1$.1f",
								state.getDouble("erd")));
				emailBuilder.append(" ").append(uom);
			}

			emailBuilder.append("\n");
			emailBuilder.append(res.getString(R.string.share_rim_offset));
			if (state.containsKey("offset")) {
				emailBuilder.append(" ").append(
						String.format(locale, "%1$.1f",
								state.getDouble("offset")));
				emailBuilder.append(" ").append(uom);
			}

			emailBuilder.append("\n");
			emailBuilder.append(res.getString(R.string.share_hub_old));
			if (state.containsKey("hub_length")) {
				emailBuilder.append(" ").append(
						String.format(locale, "%1$.1f",
								state.getDouble("hub_length")));
				emailBuilder.append(" ").append(uom);
			}

			emailBuilder.append("\n");
			emailBuilder.append(res.getString(R.string.share_flange_diameter));
			// Left and right values share one line separated by "/". Left only gives " 590.0
			// <unit>/", right only gives " /590.0 <unit>", and neither leaves the bare label.
			if (state.containsKey("left_flange_diameter")
					|| state.containsKey("right_flange_diameter")) {
				if (state.containsKey("left_flange_diameter")) {
					emailBuilder.append(" ").append(
							String.format(
									locale,
									"%1$.1f",
									state.getDouble("left_flange_diameter")));
					emailBuilder.append(" ").append(uom).append("/");
				} else {
					emailBuilder.append(" ").append("/");
				}

				if (state.containsKey("right_flange_diameter")) {
					emailBuilder.append(String.format(locale, "%1$.1f",
							state.getDouble("right_flange_diameter")));
					emailBuilder.append(" ").append(uom);
				}
			}

			emailBuilder.append("\n");
			emailBuilder
					.append(res.getString(R.string.share_flange_distance));
			if (state.containsKey("left_flange_distance")
					|| state.containsKey("right_flange_distance")) {
				if (state.containsKey("left_flange_distance")) {
					emailBuilder
							.append(" ")
							.append(String.format(locale, "%1$.1f",
									state.getDouble("left_flange_distance")));
					emailBuilder.append(" ").append(uom).append("/");
				} else {
					emailBuilder.append(" ").append("/");
				}

				if (state.containsKey("right_flange_distance")) {
					emailBuilder
							.append(String.format(locale, "%1$.1f",
									state.getDouble("right_flange_distance")));
					emailBuilder.append(" ").append(uom);
				}
			}

			emailBuilder.append("\n");
			emailBuilder.append(res.getString(R.string.share_spoke_hole));
			if (state.containsKey("spoke_hole")) {
				emailBuilder.append(" ").append(
						String.format(locale, "%1$.1f",
								state.getDouble("spoke_hole")));
				emailBuilder.append(" ").append(uom);
			}

			emailBuilder.append("\n");
			emailBuilder.append(res.getString(R.string.share_num_spokes));
			if (state.containsKey("spoke_num")) {
				emailBuilder.append(" ").append(
						String.format(locale, "%1$d",
								state.getInt("spoke_num")));
			}

			emailBuilder.append("\n");

			emailBuilder
					.append(res.getString(R.string.share_num_intersections));
			// Unlike the paired measurements above, the "/" is written even when neither side is
			// present; left 3 and right 3 give " 3/3".
			if (state.containsKey("left_intersections")) {
				emailBuilder.append(" ").append(
						String.format(locale, "%1$d",
								state.getInt("left_intersections")));
				emailBuilder.append("/");
			} else {
				emailBuilder.append(" ").append("/");
			}

			if (state.containsKey("right_intersections")) {
				emailBuilder.append(String.format(locale, "%1$d",
						state.getInt("right_intersections")));
			}

			emailBuilder.append("\n");
			emailBuilder.append("\n")
					.append(res.getString(R.string.share_results)).append("\n");

			emailBuilder.append(res.getString(R.string.share_length_precise));
			if (state.containsKey("left_length")
					|| state.containsKey("right_length")) {
				if (state.containsKey("left_length")) {
					emailBuilder.append(" ").append(
							String.format(locale, "%1$.2f",
									state.getDouble("left_length")));
					emailBuilder.append(" ").append(uom).append("/");
				} else {
					emailBuilder.append(" ").append("/");
				}

				if (state.containsKey("right_length")) {
					emailBuilder.append(String.format(locale, "%1$.2f",
							state.getDouble("right_length")));
					emailBuilder.append(" ").append(uom);
				}
			}

			emailBuilder.append("\n");
			emailBuilder.append(res.getString(R.string.share_length_rounded));
			// "%1$.0f" rounds to a whole number, e.g. 289.6 prints as "290".
			if (state.containsKey("left_length")
					|| state.containsKey("right_length")) {
				if (state.containsKey("left_length")) {
					emailBuilder.append(" ").append(
							String.format(locale, "%1$.0f",
									state.getDouble("left_length_rounded")));
					emailBuilder.append(" ").append(uom).append("/");
				} else {
					emailBuilder.append(" ").append("/");
				}

				if (state.containsKey("right_length")) {
					emailBuilder.append(String.format(locale, "%1$.0f",
							state.getDouble("right_length_rounded")));
					emailBuilder.append(" ").append(uom);
				}
			}
			emailBuilder.append("\n");
			intent.putExtra(Intent.EXTRA_TEXT, emailBuilder.toString());

			// resolveActivity returns null when no installed app handles text/plain sends, which
			// would otherwise make startActivity throw; a snackbar is shown instead.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(Intent.createChooser(intent,
						getResources().getString(R.string.label_where_to_send)));
			} else {
				MessageUtil.showSnackbar(findViewById(R.id.coordinator),
						R.string.msg_app_not_available, Snackbar.LENGTH_LONG, 0, null);
			}
		}
	}

	/**
	 * If photos require storage permissions, request it.
	 */
	public void requestStoragePermission() {
		// Asks for one permission only, which is why onRequestPermissionsResult looks at the first
		// grant result alone.
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				99);
	}

	/**
	 * Start a new wheelset.
	 */
	public void startNewWheelset() {

		// -1 is the "no wheelset" value tested by the observer, onActivityResult and the load
		// task.
		wheelsetId = -1;

		// Clear all calculators.
		pagerAdapter.refreshFragments();

		// Reset the title.
		toolbar.setSubtitle(null);

		// Take the cleared state as the saved state.
		markSaved();
	}

	/**
	 * Show the dialog to save the current wheelset.
	 */
	public void saveWheelset() {

		// Log the event to analytics.
		analytics.logEvent("save_wheelset", null);

		// Get the save (and text) state.
		Bundle saveState = pagerAdapter.saveState();

		// Add the current wheelset id.
		saveState.putLong("current-wheelset-id", wheelsetId);
		// Besides the pager state, the dialog receives the current id under "current-wheelset-id",
		// which is -1 when nothing has been loaded.
		DialogFragment dialog = new SaveWheelsetDialog();
		dialog.setArguments(saveState);
		dialog.show(getSupportFragmentManager(),
				SaveWheelsetDialog.class.getSimpleName());
	}

	/**
	 * @see WheelsetListener#setGid(String)
	 */
	@Override
	public void setGid(String gid) {
		((PhotoFragment) pagerAdapter.getItem(pagerAdapter.getCount() - 1))
				.setGid(gid);
	}

	/**
	 * @see WheelsetListener#setSubtitle(String)
	 */
	@Override
	public void setSubtitle(String subtitle) {
		toolbar.setSubtitle(subtitle);
	}

	/**
	 * Called when a navigation item is tapped in the sidebar.
	 * 
	 * @param menuItem
	 *            The selected item
	 * @return Should always return true.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {

		case R.id.nav_help:
			startActivity(new Intent(this, HelpActivity.class));
			break;

		case R.id.nav_no_ads:
			purchaseNoAds();
			break;

		case R.id.nav_wheelsets:
			// Request code 1 is matched in onActivityResult, which loads the wheelset chosen
			// there.
			startActivityForResult(new Intent(this, WheelsetsActivity.class),
					1);
			break;

		case R.id.nav_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.nav_invite:
			sendInvitation();
			break;

		default:

			break;
		}

		// Close the navigation drawer when an item is selected.
		drawerLayout.closeDrawer(Gravity.START);
		// Returning true shows the tapped item as selected in the drawer.
		return true;
	}

	/**
	 * @see BillingBaseActivity#onAdsRemoved()
	 */
	@Override
	protected void onAdsRemoved() {

		// Check if we have an ad view.
		if (adView != null) {

			// Hide the ad.
			adView.setVisibility(View.GONE);

			// Remove the no ads item.
			Menu menu = navigationView.getMenu();
			// The no-ads entry is removed together with the banner, and only when a banner view
			// exists.
			menu.removeItem(R.id.nav_no_ads);
		}
	}

	/**
	 * Refreshes the title, marking it if there are unsaved changes.
	 */
	@Override
	public void refreshTitle() {

		// See if there have been any unsaved changes since the last save. Check
		// the current hash code against the saved hash code.
		int newHash = pagerAdapter.saveState().getInt("hash");
		if (getSupportActionBar() != null) {

			// If there are any unsaved changes, use an * as a prefix.
			StringBuilder titleBuilder = new StringBuilder();
			// Any difference from the baseline hash, in either direction, counts as unsaved. Equal
			// hashes show just the app name, a differing one "*" before it.
			titleBuilder.append(newHash != dirtyHash ? "*" : "");

			titleBuilder.append(getResources().getString(R.string.app_name));
			getSupportActionBar().setTitle(titleBuilder.toString());
		}
	}

	/**
	 * @see BillingBaseActivity#onAdsRequired()
	 */
	@Override
	protected void onAdsRequired() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		// Visibility is left to the listener set in onCreate, which shows the view on load and
		// hides it on failure.
		adView.loadAd(adRequest);
	}

	/**
	 * Takes the current state as the saved state and refreshes the title.
	 */
	@Override
	public void markSaved() {
		// Re-reading the hash from a fresh saveState() makes the current inputs the baseline, so
		// the following refreshTitle() drops the "*".
		dirtyHash = pagerAdapter.saveState().getInt("hash");

		refreshTitle();

	}

	/**
	 * Called when other activities return results for this activity.
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the wheelsets screen started in onNavigationItemSelected.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				// Save the ID of the wheelset to process.
				wheelsetId = data.getLongExtra("wheelset_id", -1);
				// A missing extra defaults to -1. That value, and any other non-positive id, is
				// stored but not loaded.
				if (wheelsetId > 0) {
					new LoadWheelsetTask().execute(wheelsetId,
							getContentResolver());
				}

				// Log the event to analytics.
				analytics.logEvent("load_wheelset", null);
			}
		} else if (requestCode == 111) {
			// Request code 111 carries an in-app purchase result. Success needs RESULT_OK,
			// response code 0 and purchase data whose productId equals "wheeler.storage"; the save
			// dialog then reopens.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if (resultCode == RESULT_OK && responseCode == 0
					&& purchaseData != null) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					final String sku = jo.getString("productId");
					if ("wheeler.storage".equals(sku)) {

						// Thank the user with a snack bar.
						MessageUtil.showSnackbar(findViewById(R.id.coordinator),
								R.string.pay_msg_thanks, Snackbar.LENGTH_LONG, 0, null);

						// Save the wheelset.
						saveWheelset();
					}
				} catch (JSONException e) {
					// Unparseable purchase data is reported and otherwise ignored, so no thanks
					// message and no save dialog appear.
					FirebaseCrash.report(e);
				}
			}
		} else {
			// All other request codes, including the 99 forwarded from onRequestPermissionsResult,
			// go to the base activity.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @see WheelsetListener#getWheelsetId()
	 */
	@Override
	public long getWheelsetId() {
		return wheelsetId;
	}

	/**
	 * @see WheelsetListener#setWheelsetId(long)
	 */
	@Override
	public void setWheelsetId(long wheelsetId) {
		this.wheelsetId = wheelsetId;
	}

	/**
	 * Loads the photos if the storage permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// Check if we got the permissions...
		int hasPermission = PackageManager.PERMISSION_DENIED;
		// An interrupted request delivers empty arrays, which counts as denied. Only the first
		// result is read, because requestStoragePermission asks for a single permission.
		if (permissions.length != 0 && grantResults.length != 0) {
			hasPermission = grantResults[0];
		}

		if (hasPermission == PackageManager.PERMISSION_GRANTED) {
			PhotoFragment photoFragment = (PhotoFragment) pagerAdapter
					.findFragmentAt(2);
			// Photos load right away when the permission is granted; on denial the photos tab is
			// left as it is.
			photoFragment.loadPhotos();
		}

		// Forward the result to onActivityResult.
		Intent intent = new Intent();
		intent.putExtra("resultCode", hasPermission);
		// The permission outcome is also passed through onActivityResult as code 99. That branch
		// goes to super.onActivityResult, with the grant state as resultCode.
		onActivityResult(99, hasPermission, intent);
	}

	/**
	 * Observes changes of the wheelsets and checks if the current wheelset
	 * still exists.
	 */
	private class WheelsetObserver extends ContentObserver {

		/** Context that provides the current wheelset ID. */
		private final Context context;

		/**
		 * Creates the observer for the given context.
		 */
		WheelsetObserver(Context context) {

			// Changes arrive on the main thread, where the query handler may touch the views.
			super(handler);
			// The context is the activity itself; reloadWheelset casts it to WheelsetListener to
			// read the current id.
			this.context = context;
		}

		/**
		 * Queries the current wheelset from the database using the query handler.
		 */
		private void reloadWheelset() {
			long id = ((WheelsetListener) context).getWheelsetId();

			// If a wheelset is loaded, query it again.
			if (id != -1) {
				// Queries only the loaded wheelset's row, with token 3 and the activity as cookie;
				// WheelsetQueryHandler needs both to act on the result.
				Uri uri = ContentUris.withAppendedId(
						WheelerContract.WheelsetsTable.CONTENT_URI, id);
				queryHandler.startQuery(3, context, uri, null, null, null, null);
			}
		}

		/**
		 * @see ContentObserver#onChange(boolean)
		 */
		@Override
		public void onChange(boolean selfChange) {
			// Both onChange overloads funnel into the same check, since the older one is the only
			// one called before Jelly Bean.
			reloadWheelset();
		}

		/**
		 * @see ContentObserver#onChange(boolean,Uri)
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// On Jelly Bean and later the system calls this overload; the changed uri is ignored,
			// and the current id is re-queried whatever changed.
			reloadWheelset();
		}
	}

	/**
	 * Query Handler used to process the results from a wheelset query.
	 * 
	 */
	private static class WheelsetQueryHandler extends AsyncQueryHandler {
		/**
		 * Constructor.
		 * 
		 * @param resolver
		 *            {@link ContentResolver} to use for the queries.
		 */
		WheelsetQueryHandler(ContentResolver resolver) {
			super(resolver);
		}

		/**
		 * Called when a query completes.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Only token 3, the existence check from WheelsetObserver, is handled; other tokens
			// are ignored.
			switch (token) {
			default:
				break;
			case 3:
				if (cursor != null) {
					// Zero rows means the loaded wheelset was deleted, so the activity falls back
					// to an empty, unsaved wheelset. The cursor is closed whether or not the row
					// exists.
					if (cursor.getCount() == 0) {
						MainActivity activity = (MainActivity) cookie;

						// Reset the ID to new.
						activity.wheelsetId = -1;

						// Clear all data from this activity.
						activity.pagerAdapter
								.refreshFragments();
					}
					cursor.close();
				}
				break;
			}
		}
	}

	/**
	 * This task loads a wheelset and its related items, given a wheelset ID.
	 * 
	 */
	private class LoadWheelsetTask extends
			AsyncTask<Object, Void, Cursor[]> {

		/**
		 * Update all the calculators at once in the UI thread.
		 * 
		 * @param result
		 *            {@link Cursor} array used to update user interface.
		 */
		@Override
		protected void onPostExecute(Cursor[] result) {
			// Runs on the main thread, where the fragments and toolbar may be touched.
			applyResults(result);
		}

		/**
		 * Applies the loaded wheelset and its items in the UI thread.
		 * 
		 * @param result
		 *            {@link Cursor} array to get info from wheelset and calcs.
		 */
		protected void applyResults(Cursor[] result) {
			// result is null when the arguments were wrong, the id was not positive, or the query
			// threw; nothing is changed then.
			if (result != null) {
				Cursor wheelsetCursor = result[0];
				if (wheelsetCursor != null) {
					// Only the first row is read. The subtitle changes only for a non-null name,
					// while description and gid are passed on even when null.
					if (wheelsetCursor.moveToFirst()) {
						int index = wheelsetCursor
								.getColumnIndex("name");
						if (!wheelsetCursor.isNull(index)) {
							toolbar.setSubtitle(wheelsetCursor
									.getString(index));
						}

						// Make sure the right fragment tab is being processed
						// for description.
						DescriptionFragment descriptionFragment = (DescriptionFragment) pagerAdapter
								.getItem(pagerAdapter.getCount() - 2);
						descriptionFragment.setDescription(wheelsetCursor
								.getString(wheelsetCursor
										.getColumnIndex("description")));

						// Get the photos fragment and try to load any photos.
						PhotoFragment photoFragment = (PhotoFragment) pagerAdapter
								.getItem(pagerAdapter.getCount() - 1);
						photoFragment.loadPhotos();

						photoFragment.setSavedGid(wheelsetCursor
								.getString(wheelsetCursor
										.getColumnIndex("gid")));
					}

					// Make sure to close the cursor.
					wheelsetCursor.close();
				}

				// Get the items' cursor.
				Cursor itemsCursor = result[1];
				if (itemsCursor != null) {

					// The items cursor is handed over already on its first row; an empty result
					// leaves the calculator as it is.
					if (itemsCursor.moveToFirst()) {

						// Reload the calculator by loading it from cursor.
						CalcFragment calcFragment = (CalcFragment) pagerAdapter
								.getItem(0);

						// Reload the calculator...
						calcFragment.loadFromCursor(itemsCursor);
					}

					// Both cursors are closed here once they have been applied, so the receiving
					// fragments must not keep them.
					itemsCursor.close();
				}
			}

		}

		/**
		 * This loads the actual wheelset and it's related items.
		 * 
		 * @param args
		 *            The arguments for the task.
		 * @return A cursor array that contains the information for the wheelset
		 *         and its related items.
		 */
		protected Cursor[] loadWheelset(Object... args) {

			// We need two parameters.
			if (args.length != 2) {
				// The task expects exactly (Long id, ContentResolver resolver), in that order, as
				// passed by onRestoreInstanceState and onActivityResult.
				return null;
			}

			Long id = (Long) args[0];
			ContentResolver resolver = (ContentResolver) args[1];

			// Validate we have the correct ID.
			if (id > 0) {

				try {

					Cursor[] cursors = new Cursor[2];
					Uri currentWheelsetUri = ContentUris.withAppendedId(
							WheelerContract.WheelsetsTable.CONTENT_URI, id);
					Cursor wheelsetCursor = resolver.query(currentWheelsetUri,
							null, null, null, null);
					if (wheelsetCursor != null) {

						// Give the wheelset a gid if it has none yet.
						int gidIndex = wheelsetCursor.getColumnIndex("gid");
						// A gid is generated only when the row exists and its gid is null or
						// empty. Existing ids are never replaced, and the new UUID is written back
						// through the provider.
						if (wheelsetCursor.moveToFirst()
								&& (wheelsetCursor.isNull(gidIndex) || TextUtils
										.isEmpty(wheelsetCursor
												.getString(gidIndex)))) {
							ContentValues contentValues = new ContentValues();
							String uid = UUID.randomUUID().toString();
							contentValues.put("gid", uid);
							resolver.update(currentWheelsetUri, contentValues,
									null, null);
						}
						cursors[0] = wheelsetCursor;
					}

					// Get the related items and update the calculator.
					Cursor itemsCursor = resolver.query(
							WheelerContract.ItemsTable.CONTENT_URI, null,
							"wheelset_id = ?", new String[] { Long
									.toString(id) },
							null);
					cursors[1] = itemsCursor;

					return cursors;
				} catch (Exception e) {
					// Any failure is reported and the method returns null, so onPostExecute leaves
					// the screen unchanged.
					FirebaseCrash.report(e);
				}
			}
			return null;
		}

		/**
		 * Wrapper for thread that vectors to the load method.
		 * 
		 * @param args
		 *            Arguments for the the operating thread.
		 * @return A cursor array that contains the information for the wheelset
		 *         and its related items.
		 */
		@Override
		protected Cursor[] doInBackground(Object... args) {
			// Runs on the AsyncTask worker thread. The database work stays in loadWheelset so it
			// can also be called outside doInBackground.
			return loadWheelset(args);
		}
	}
}
