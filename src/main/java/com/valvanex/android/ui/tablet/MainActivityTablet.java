/*
 * Runs the tablet main screen: the left drawer menu swaps the fragment in the central frame, and
 * the right drawer holds a personal library fragment that also accepts drag-and-drop saves. Text
 * typed in the search bar, or handwriting turned into text by Tesseract OCR on the gesture
 * overlay, goes to doSearch. doSearch sends the query either to the current searchable fragment or
 * to a SearchFragment pushed on the back stack, depending on the stored filter (1 = this section,
 * 2 = all). A bottom player panel talks to the bound playback service and redraws itself through a
 * self-requeueing handler message. On create the activity also starts content sync, copies OCR
 * data to external storage and registers with Google Cloud Messaging, posting the id to the
 * backend. mContent, mLibraryContent and the search flags are shared by the menu, search, help and
 * back handling.
 */
package com.valvanex.android.ui.tablet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.valvanex.android.R;
import com.valvanex.android.SettingsActivity;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.player.ISimplePlaybackService;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.sync.download.DownloadReceiver;
import com.valvanex.android.ui.common.fragments.BlogFragment;
import com.valvanex.android.ui.common.fragments.WebinarsFragment;
import com.valvanex.android.ui.tablet.fragments.CareersFragment;
import com.valvanex.android.ui.tablet.fragments.CaseStudiesFragment;
import com.valvanex.android.ui.tablet.fragments.ContactFragment;
import com.valvanex.android.ui.tablet.fragments.EventsFragment;
import com.valvanex.android.ui.tablet.fragments.HomeFragment;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ISharable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.ui.tablet.fragments.LibraryFragment;
import com.valvanex.android.ui.tablet.fragments.MediaFragment;
import com.valvanex.android.ui.tablet.fragments.MyLibraryFragment;
import com.valvanex.android.ui.tablet.fragments.NewsFragment;
import com.valvanex.android.ui.tablet.fragments.SearchFragment;
import com.valvanex.android.ui.tablet.fragments.SocialMediaFragment;
import com.valvanex.android.ui.tablet.widgets.MyActionBarDrawerToggle;
import com.valvanex.android.ui.tablet.widgets.MyDrawerLayout;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.ApiUtils;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static com.valvanex.android.player.MusicUtils.isPreparing;
import static com.valvanex.android.utils.LogUtils.LOGD;
import static com.valvanex.android.utils.LogUtils.LOGE;
import static com.valvanex.android.utils.LogUtils.LOGI;
import static com.valvanex.android.utils.LogUtils.LOGW;
import static com.valvanex.android.utils.LogUtils.makeLogTag;
import static com.valvanex.android.utils.SocialHelper.getInst;
import static com.valvanex.android.utils.UserUtils.getSearchFilter;
import static com.valvanex.android.utils.UserUtils.setAuthSecret;
import static com.valvanex.android.utils.UserUtils.setAuthToken;
import static com.valvanex.android.utils.UserUtils.setShowTutorial;
import static com.valvanex.android.utils.UserUtils.shouldShowTutorial;
import static com.valvanex.android.utils.Utils.getContext;
import static com.valvanex.android.utils.Utils.isOnline;
import static com.valvanex.android.utils.Utils.registerDownloadReceiver;

/**
 * The lint suppression covers the anonymous Handler subclass assigned to mHandler further down.
 */
@SuppressLint("HandlerLeak")
public class MainActivityTablet extends FragmentActivity {
	
	private static final String TAG = makeLogTag(MainActivityTablet.class);

	private MyDrawerLayout mDrawerLayout;
	private ListView mMenuList;

	/**
	 * Fragment currently shown in content_frame, kept by hand rather than read from the fragment
	 * manager; replaced by a SearchFragment during global search and restored from mPrevContent on
	 * back.
	 */
	private Fragment mContent;
	/**
	 * Always a MyLibraryFragment placed in the right drawer by onCreate; several methods cast it
	 * straight to MyLibraryFragment or ITutorial.
	 */
	private Fragment mLibraryContent;

	private View mSearchBar;
	private View mRightDrawer;
	private RadioGroup mSearchFilter;
	private EditText mSearchEditText;
	private View mButtonClose;
	private MyActionBarDrawerToggle mDrawerToggle;

	private GestureOverlayView mGestureOverlayView;
	/**
	 * Snapshot of the overlay taken when a stroke ends; recycled when the next stroke starts.
	 */
	private Bitmap mGestureBitmap;
	/**
	 * Non-null only between initOCREngine and releaseOCREngine; GestureRecognizer skips OCR while
	 * it is null.
	 */
	private TessBaseAPI mOcrEngine;

    /**
     * Tutorial view read back through the static getTut(); set by the search and gesture tutorials
     * and by getCurrentTutorialView.
     */
    private static View tut;
    /**
     * Fragment that was showing before doSearch pushed a SearchFragment; onBackPressed puts it
     * back into mContent.
     */
    private Fragment mPrevContent;

	/**
	 * Closing takes two steps while the gesture overlay is up: the first call only hides the
	 * overlay and releases OCR, leaving the bar open, and the next call does the full close. The
	 * full close cancels a visible library search, leaves an active search through onBackPressed,
	 * hides the bar and resets the radio button from the stored filter.
	 */
	@SuppressLint("HandlerLeak")
	private void closeSearch() {
		if (mGestureOverlayView.getVisibility() == View.VISIBLE) {
			toggleGestureRecognition();
		} else {
			if (mLibraryContent != null && mLibraryContent instanceof ISearchable && mLibraryContent.isVisible()) {
				((ISearchable) mLibraryContent).cancelSearch();
			}
			// Precedence groups this as (searchable content with a non-empty query) or (content is
			// the SearchFragment).
			if (mContent instanceof ISearchable && !mSearchEditText.getText().toString().isEmpty() || mContent instanceof SearchFragment) {
                // Set before backing out so that the doSearch calls fired by the following filter
                // check are skipped once isSearchMode turns false.
                isSearchClosed = true;
                onBackPressed();
			}
			toggleSearchVisibility();
			// Checking a different radio id fires mOnSearchFilterListener, which calls doSearch;
			// that call returns early only if isSearchClosed has been set.
			mSearchFilter.check(getSearchFilter() == 2 ? R.id.filter_all : R.id.filter_this);
            // The library flag is cleared here only while the right drawer is open.
            if (mDrawerLayout.isDrawerOpen(Gravity.END)){
                isSearchInLibrary = false;
            }
		}
	}

	/**
	 * Only message code handled by mHandler; each REFRESH redraws the player and queues the next
	 * one.
	 */
	private static final int REFRESH = 1;
	/**
	 * SharedPreferences key for the stored GCM registration id.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Used as a preference key, not as a version value: the int stored under it is compared with
	 * the current versionCode in getRegistrationId.
	 */
	private static final String PROPERTY_APP_VERSION = "1.0";
	private AudioManager mAudioManager;
	/**
	 * Track length in milliseconds as last read in refreshNow; the seek listener uses it to turn
	 * 0..1000 progress into a position.
	 */
	private long mDuration;
	private GoogleCloudMessaging gcm;
	/**
	 * Empty when no usable id is stored; filled by getRegistrationId or by registerInBackground.
	 */
	private String regid;
	/**
	 * Application context set in onCreate; used by background GCM registration and by job drops in
	 * MyDragListener.
	 */
	private Context context;

	/**
	 * Replaced with a new receiver on every onResume and unregistered in onPause.
	 */
	private DownloadReceiver mDownloadReceiver;

	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Sender id passed to GoogleCloudMessaging.register in registerInBackground.
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Positions 0 to 8 must follow the row order of Constants.MENU_CATEGORIES shown by
	 * MenuAdapter; any other position leaves frg null, which switchFragment ignores.
	 */
	private void selectMenuItem(int position) {
		Fragment frg = null;
		switch (position) {
		case 0:
			frg = new HomeFragment();
			break;

		case 1:
            frg = new LibraryFragment();
			break;

		case 2:
			frg = new CaseStudiesFragment();
			break;

		case 3:
			frg = new NewsFragment();
			break;

		case 4:
			frg = new MediaFragment();
			break;
			
		case 5:
			frg = new SocialMediaFragment();
			break;
			
		case 6:
			frg = new BlogFragment();
			break;
			
		case 7:
			frg = new WebinarsFragment();
			break;
			
		case 8:
			frg = new ContactFragment();
			break;

		}
		switchFragment(frg);
	}

	/**
	 * Careers and Events fragments are refused, so mContent never becomes one of them through this
	 * path. Sections are compared by simple class name: picking Home while Home shows keeps the
	 * existing instance and commits nothing, yet still closes the menu drawer. Picking News
	 * replaces mContent and commits a replace without a back stack entry.
	 */
	public void switchFragment(Fragment fragment) {
        if (fragment == null || fragment instanceof CareersFragment || fragment instanceof EventsFragment)
            return;

        String currentContent = null;
        if (mContent != null) currentContent = mContent.getClass().getSimpleName();
        String targetContent = fragment.getClass().getSimpleName();

		if (!targetContent.equals(currentContent))
			mContent = fragment;

		mDrawerLayout.closeDrawer(mMenuList);

		if (mContent != null && !targetContent.equals(currentContent)) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().replace(R.id.content_frame, mContent).commit();
		}
	}

	private AdapterView.OnItemClickListener mOnDrawerItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectMenuItem(position);
		}
	};

	/**
	 * Listener for both drawers; drawer views are told apart by their gravity.
	 */
	private MyDrawerLayout.DrawerListener mDrawerListener = new MyDrawerLayout.DrawerListener() {

		@Override
		public void onDrawerStateChanged(int newState) {
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// Clearing the text first fires mSearchTextWatcher with an empty query while
			// isSearchMode is still true, resetting results before the bar is hidden. Later slide
			// events see the bar GONE and do nothing.
			if (mDrawerLayout.checkDrawerViewGravity(drawerView, Gravity.LEFT) && mSearchBar.getVisibility() == View.VISIBLE) {
				mSearchEditText.getText().clear();
				toggleSearchVisibility();
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			// The library tutorial is offered only when the library has rows;
			// downloadCurrentContent runs on every opening.
			if (mDrawerLayout.checkDrawerViewGravity(drawerView, Gravity.RIGHT)) {
			    if (mLibraryContent != null && ((MyLibraryFragment) mLibraryContent).getCursorCount() != 0)
			        Utils.showTutorial(MainActivityTablet.this, MyLibraryFragment.class.getSimpleName());

				if (mLibraryContent != null) ((MyLibraryFragment) mLibraryContent).downloadCurrentContent();

				// 1 = search in the current section
				UserUtils.setSearchFilter(1);
			}

		}

		@Override
		public void onDrawerClosed(View drawerView) {
			if (mDrawerLayout.checkDrawerViewGravity(drawerView, Gravity.RIGHT)) {
			}
		}
	};

	/**
	 * Must run after setContentView, since it looks up the drawer and menu list in the inflated
	 * layout.
	 */
	private void initMenu() {
		mDrawerLayout = (MyDrawerLayout) findViewById(R.id.drawer_layout);

			// Both callbacks put the app name back as the action bar title.
			mDrawerToggle = new MyActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.open, R.string.close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(R.string.app_name);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(R.string.app_name);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mDrawerLayout.setMinDrawerMargin(0);

		mDrawerLayout.setDrawerListener(mDrawerListener);

		mMenuList = (ListView) findViewById(R.id.left_drawer);
		MenuAdapter adapter = new MenuAdapter(this);
		mMenuList.setAdapter(adapter);
		mMenuList.setOnItemClickListener(mOnDrawerItemClickListener);
	}

    /**
     * When true, the play button opens the quicklist's current position instead of toggling
     * pause/resume; set from outside through setPodcastSelected.
     */
    private boolean isPodcastSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // install the uncaught exception handler for the main thread
        Utils.setUncaughtExHandler(Thread.currentThread());

        Throwable ex = null;

        // The launching intent may carry a Throwable under "exception"; it is reported to
        // Crashlytics below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ex = (Throwable) extras.getSerializable("exception");
            LOGE(TAG, "Got an exception", ex);
        }

        if (ex != null)
            Crashlytics.logException(ex);

        // Keeps the soft keyboard hidden until the search bar asks for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_main_tablet);

        SyncServiceHelper.tryGetCategories();
        SyncServiceHelper.tryGetContents();

        // Sets up mDrawerLayout, which switchFragment and the search code use later.
        initMenu();

		if (mContent == null) {
			mContent = new HomeFragment();

            // extras cannot be null here because ex is only set from extras. An "oom" key opens
            // the library section instead of Home and skips the Home tutorial.
            if (ex != null && extras.containsKey("oom"))
                mContent = new LibraryFragment();
            else
                Utils.showTutorial(this, HomeFragment.class.getSimpleName());
		}

		mLibraryContent = new MyLibraryFragment();

		// Two separate commits: the central section and the library drawer are placed
		// independently.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.right_drawer, mLibraryContent).commit();

		mRightDrawer = findViewById(R.id.right_drawer);
		// The right drawer is the drop target for saving items into the library.
		mRightDrawer.setOnDragListener(new MyDragListener());

		mSearchBar = findViewById(R.id.search_bar);
		mSearchFilter = (RadioGroup) findViewById(R.id.filter_target);
		mSearchEditText = (EditText) findViewById(R.id.edit_search_text);
		mButtonClose = (ImageButton) findViewById(R.id.image_close);
		mGestureOverlayView = (GestureOverlayView) findViewById(R.id.gesture_overlay_view);
		// Strokes are drawn on the overlay; GesturingListener snapshots them and GestureRecognizer
		// runs OCR on the snapshot.
		mGestureOverlayView.addOnGesturePerformedListener(new GestureRecognizer());
		mGestureOverlayView.addOnGesturingListener(new GesturingListener());
		mButtonClose.setOnClickListener(mSearchCloseListener);

		LOGE(TAG, "[Initial search filter]: " + getSearchFilter());

		mSearchFilter.setOnCheckedChangeListener(mOnSearchFilterListener);
		mSearchEditText.addTextChangedListener(mSearchTextWatcher);

		// Player views are wired only in osc.onServiceConnected, so mPlayer and its widgets stay
		// null until the service connects; refreshNow and queueNextRefresh allow for that.
		mToken = MusicUtils.bindToService(osc);

        mPlayerClose = findViewById(R.id.player_close);
        mPlayerClose.setOnClickListener(mPlayerCloseListener);

		// Runs on the main thread and puts the English trained data where initOCREngine looks for
		// it.
		copyAssetsToSdCard();
		
		context = getApplicationContext();

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend();
            }
        } else {
            LOGD(TAG, "No valid Google Play Services APK found.");
        }

		// Library cleanup runs once per create, after GCM setup.
		ContentUtils.getInst().cleanupMyLibrary();
    }

	/**
	 * Returns the installed versionCode of this package, used to detect an app update since the
	 * last GCM registration.
	 */
	@SuppressWarnings("static-access")
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets first claim on the home icon; only unhandled items reach the
		// switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
        case R.id.action_gesture:
			toggleGestureRecognition();
			break;
        case R.id.action_search:
			// Hiding the overlay first means that, if the bar was open, closeSearch below sees no
			// overlay and does the full close in one step.
			if (mGestureOverlayView.getVisibility() == View.VISIBLE) {
				toggleGestureRecognition();
			}

			if (mSearchBar.getVisibility() == View.GONE)
				toggleSearchVisibility();
			else
				closeSearch();

            if (mContent != null && mContent instanceof IDPActions)
                ((IDPActions) mContent).hideDescriptionPanel();

            if (mLibraryContent != null && mLibraryContent instanceof IDPActions)
                ((IDPActions) mLibraryContent).hideDescriptionPanel();

            // Records whether search began with the library drawer open; the filter listener uses
            // it to reopen the drawer on "this section".
            isSearchInLibrary = false;
            if (mDrawerLayout.isDrawerOpen(Gravity.END))
                isSearchInLibrary = true;
			break;
        case R.id.action_help:
            // Help is refused when the shown fragment's tutorial type is not 2 while the drawer is
            // closed and the section is not Home, or when the library's type is not 2, it has
            // content and its drawer is open.
            if (mContent instanceof ITutorial) {
                if ((((ITutorial) mContent).getType() != 2 &&
                        !mDrawerLayout.isDrawerOpen(Gravity.END) &&
                        !(mContent instanceof HomeFragment)) ||
                        (((ITutorial) mLibraryContent).getType() != 2 &&
                                ((MyLibraryFragment) mLibraryContent).hasContent() &&
                                mDrawerLayout.isDrawerOpen(Gravity.END))) {
                    Toast.makeText(this, "Tutorial is not available!", Toast.LENGTH_LONG).show();
                } else {
                    // Stays true for Case Studies so getCurrentTutorialView later shows that
                    // tutorial even if already seen; the other branches reset it right after
                    // starting the tutorial.
                    isHelp = true;

                    if (mContent instanceof CaseStudiesFragment && !mDrawerLayout.isDrawerOpen(Gravity.END)) {
                        ((CaseStudiesFragment) mContent).openFirstCategory();
                    } else if (mSearchBar.getVisibility() == View.VISIBLE) {
                        tut = new SearchTutorial(this, mGestureOverlayView.getVisibility() == View.VISIBLE);
                        startActivity(new Intent(this, TutorialActivity.class));
                        isHelp = false;
                    } else {
                        Utils.showTutorial(this, null);
                        isHelp = false;
                    }
                }
            } else
                Toast.makeText(this, "Tutorial is not available!", Toast.LENGTH_LONG).show();

            break;
        case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Aligns the drawer indicator with the drawer state once restoration has finished.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

    /**
     * True while the search bar is shown; computed in toggleSearchVisibility from the visibility
     * before the flip.
     */
    private boolean isSearchMode = false;
    private boolean isSearchInLibrary = false;
    /**
     * Set by the help menu or setIsHelp; makes getCurrentTutorialView return a tutorial even when
     * its "already shown" flag would hide it.
     */
    private boolean isHelp = false;

	/**
	 * Flips the search bar. Opening clears the query, which fires the text watcher while
	 * isSearchMode is already true. Closing hides the gesture overlay first, releasing OCR, and
	 * then hides the keyboard.
	 */
	private void toggleSearchVisibility() {
		if (mContent instanceof CareersFragment || mContent instanceof EventsFragment) {
			return;
		}

		int visibility = mSearchBar.getVisibility();

        isSearchMode = (visibility == View.GONE);
        LOGE(TAG, "[TOGGLE SEARCH][IS IN SEARCH MODE]: " + isSearchMode);

        if (visibility == View.VISIBLE && mGestureOverlayView.getVisibility() == View.VISIBLE)
			toggleGestureRecognition();

		mSearchBar.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);

        // These sections cannot be searched in place, so "all" is forced and "this section" is
        // disabled; checking the button can fire the filter listener and a search.
        if (mContent instanceof ContactFragment || mContent instanceof SocialMediaFragment || mContent instanceof BlogFragment || mContent instanceof WebinarsFragment) {
            mSearchFilter.check(R.id.filter_all);
            mSearchBar.findViewById(R.id.filter_this).setEnabled(false);
        } else {
            // 2 = search in all content
            mSearchFilter.check(getSearchFilter() == 2 ? R.id.filter_all : R.id.filter_this);
            mSearchBar.findViewById(R.id.filter_this).setEnabled(true);
        }

		if (visibility == View.VISIBLE) { // USER JUST CLOSED SEARCHBAR
			hideSoftKeyboard();
		} else { // USER IS GOING TO SEE SEARCHBAR
			mSearchEditText.getText().clear();
		}

        // The search tutorial appears once; the flag is turned off after the first start.
        if (shouldShowTutorial("search")) {
            tut = new SearchTutorial(this, mGestureOverlayView.getVisibility() == View.VISIBLE);
            startActivity(new Intent(this, TutorialActivity.class));

            setShowTutorial("search", false);
        }

        // The keyboard is only brought up when opening without handwriting. Focus and
        // showSoftInput run 200 ms later on mHandler, after the visibility change has been
        // applied.
        if (isSearchMode && (mGestureOverlayView.getVisibility() == View.GONE)) {
            LOGE("SEARCH CLICK", "Clicked that search....");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mSearchEditText.requestFocus();
                    mgr.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
    }

	/**
	 * Four cases. Bar open, overlay hidden: show overlay and start OCR. Bar open, overlay shown:
	 * hide overlay and release OCR. Bar closed, overlay hidden: show overlay, open the bar, start
	 * OCR. Bar closed, overlay shown: nothing. The overlay is made visible before the tutorial and
	 * toggleSearchVisibility, so both see handwriting mode and no keyboard is shown.
	 */
	private void toggleGestureRecognition() {
		int searchVisibility = mSearchBar.getVisibility();
		int gestureVisibility = mGestureOverlayView.getVisibility();

		if (searchVisibility == View.VISIBLE) {
			if (gestureVisibility == View.GONE) {
				mGestureOverlayView.setVisibility(View.VISIBLE);

                if (shouldShowTutorial("search_gesture")) {
                    tut = new SearchTutorial(this, mGestureOverlayView.getVisibility() == View.VISIBLE);
                    startActivity(new Intent(this, TutorialActivity.class));

                    setShowTutorial("search_gesture", false);
                }

			    initOCREngine();
			} else {
				mGestureOverlayView.setVisibility(View.GONE);
			releaseOCREngine();
			}
		} else {
			if (gestureVisibility == View.GONE) {
				mGestureOverlayView.setVisibility(View.VISIBLE);

                if (shouldShowTutorial("search_gesture")) {
                    tut = new SearchTutorial(this, mGestureOverlayView.getVisibility() == View.VISIBLE);
                    startActivity(new Intent(this, TutorialActivity.class));

                    setShowTutorial("search_gesture", false);
                }

                toggleSearchVisibility();
                initOCREngine();
            }
		}
	}

	// OCR setup
	private void initOCREngine() {
		try {
			mOcrEngine = new TessBaseAPI();
			mOcrEngine.init(Environment.getExternalStorageDirectory() + "/tesseract/", "eng");
			mOcrEngine.setDebug(true);
		} catch (Throwable e) {
			LOGE("MainActivityTablet", "[initOCREngine] Error at init.", e);
		}
	}

	/**
	 * end() frees the native engine; nulling the field makes GestureRecognizer skip recognition.
	 */
	private void releaseOCREngine() {
		if (mOcrEngine == null)
			return;

		mOcrEngine.end();
		mOcrEngine = null;
	}

	/**
	 * Copies every root asset whose name contains "eng" into the tessdata folder; files already
	 * present are skipped, so the copy happens once per device. Any exception stops the remaining
	 * copies and is only logged.
	 */
	void copyAssetsToSdCard() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		
		try {
			files = assetManager.list("");
			File folderOut = new File(Environment.getExternalStorageDirectory() + "/tesseract/" + "tessdata/");
			if (!folderOut.exists())
				folderOut.mkdirs();

			for(String filename : files) {
				if (filename.contains("eng")) {
					LOGE(TAG, "copying: " + filename);

					File nextOut = new File(Environment.getExternalStorageDirectory() + "/tesseract/" + "tessdata/" + filename);
					if (nextOut.exists())
						continue;
					
					InputStream in = assetManager.open(filename);
					OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/tesseract/" + "tessdata/" + filename);
					
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				}
			}
		} catch (Exception e) {
			LOGE("copyAssetsToSdCard", "Copy error", e);
		}
	}

	/**
	 * Streams data through a 2 KB buffer until read returns -1; closing is left to the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024 * 2];
		int read;

		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public MyDrawerLayout getDrawer() {
		return mDrawerLayout;
	}

	/**
	 * super is not called, so no view or fragment state goes into outState; a recreated activity
	 * starts again from Home with new fragments.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onBackPressed() {
		// A searchable section decides through cancelSearch whether back proceeds.
		if (mContent instanceof ISearchable) {
			if (((ISearchable) mContent).cancelSearch())
				super.onBackPressed();
		} else {
			// For a SearchFragment this pops the "search" entry added in doSearch, and mContent is
			// pointed back at the fragment that entry replaced.
			super.onBackPressed();
            if (mContent instanceof SearchFragment)
                mContent = mPrevContent;
		}
	}

	/**
	 * The drawing cache is copied into a new bitmap before the cache is disabled, since disabling
	 * it can discard the cached bitmap.
	 */
	private Bitmap getBitmapFromView(View view) {
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}

	/**
	 * Drop target on the library drawer. Local state is either an id string or an {id, type}
	 * array: {"42","job"} goes to modifyMineJob, a plain "42" to modifyMine. Nothing is saved
	 * while offline. Returning true for every event keeps this view receiving the rest of the
	 * drag.
	 */
	private class MyDragListener implements View.OnDragListener {

		public MyDragListener() {
		}

		@Override
		public boolean onDrag(View v, DragEvent event) {

			int action = event.getAction();
			switch (action) {
			case DragEvent.ACTION_DRAG_STARTED:
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				break;
			case DragEvent.ACTION_DROP:
				Object state = event.getLocalState();

				String id = null;
				String type = null;

				if (state instanceof String) {
					id = (String) state;
				} else if (state instanceof String[]) {
					id = ((String[]) state)[0];
					type = ((String[]) state)[1];
				}

                if (!isOnline()) {
                    Toast.makeText(MainActivityTablet.this, getResources().getString(R.string.can_not_save), Toast.LENGTH_LONG).show();
                    break;
                }

				if ((id != null) && !"job".equals(type)) {
					DatabaseHelper.getInstance().modifyMine(id, true, MainActivityTablet.this);
				} else if (id != null) {
					DatabaseHelper.getInstance().modifyMineJob(id, true, context);
				}

				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// Closes the drawer when a drag ends unless it is fully open (offset equals the
				// drawer width), and hides the drop hint in every case.
				if (getDrawer().getOffset(Gravity.END) != findViewById(R.id.right_drawer).getWidth())
					getDrawer().closeDrawer(Gravity.END);
				mRightDrawer.findViewById(R.id.drop_add).setVisibility(View.GONE);
				break;
			}
			return true;
		}
	}

	/**
	 * Runs OCR on the last stroke snapshot and appends only letters, digits and spaces to the
	 * query, e.g. "a-b c!" becomes "ab c". The append fires mSearchTextWatcher, which searches.
	 */
	private class GestureRecognizer implements GestureOverlayView.OnGesturePerformedListener {

		@Override
		public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {

			if (mOcrEngine == null || mGestureBitmap == null)
				return;

			mOcrEngine.setImage(mGestureBitmap);

			String text = mOcrEngine.getUTF8Text();
			text = text.replaceAll("[^A-Za-z0-9 ]+", "");

			mSearchEditText.append(text);
		}
	}

	private class GesturingListener implements GestureOverlayView.OnGesturingListener {

		@Override
		public void onGesturingEnded(GestureOverlayView overlay) {
			LOGI("OnGesturingListener", "onGesturingEnded");
			mGestureBitmap = getBitmapFromView(overlay);
		}

		@Override
		public void onGesturingStarted(GestureOverlayView overlay) {
			// Frees the previous snapshot at the start of a new stroke, so each snapshot covers
			// only the latest stroke.
			if (mGestureBitmap != null) {
				mGestureBitmap.recycle();
				mGestureBitmap = null;
				System.gc();
			}
		}
	}

	/**
	 * "This section" leaves a global SearchFragment, reopens the library drawer if search began
	 * there and stores 1. "All" closes the library drawer and stores 2. Either way the current
	 * trimmed query is searched again under the new filter.
	 */
	private RadioGroup.OnCheckedChangeListener mOnSearchFilterListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.filter_this:
				if (mContent instanceof SearchFragment) {
					onBackPressed();
				}
                if (isSearchInLibrary)
				    mDrawerLayout.openDrawer(Gravity.END);
				UserUtils.setSearchFilter(1);
				break;

			case R.id.filter_all:
				mDrawerLayout.closeDrawer(Gravity.END);
				UserUtils.setSearchFilter(2);
				break;
			}

			String query = mSearchEditText.getText().toString().trim();
			doSearch(query);
		}
	};

	private View.OnClickListener mSearchCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeSearch();
		}
	};

	/**
	 * After playback stops, clearing all handler messages ends the refresh loop, and hiding
	 * mPlayer stops queueNextRefresh from starting it again.
	 */
	private View.OnClickListener mPlayerCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MusicUtils.stop();
            Quicklist.getInstance().clearPlaylist();
            mPlayer.setVisibility(View.GONE);
            mHandler.removeCallbacksAndMessages(null);
        }
    };

	/**
	 * Every edit, whether typed, cleared or appended by OCR, runs doSearch at once with the
	 * trimmed text.
	 */
	private TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String query = s.toString().trim();
			doSearch(query);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Set only in closeSearch; together with a false isSearchMode it makes doSearch ignore calls.
	 */
	private boolean isSearchClosed = false;

	/**
	 * The library fragment always receives the query. Filter 1 sends it to the shown section if
	 * that section is added and searchable; otherwise nothing more happens. Filter 2 with Home
	 * showing and "v" typed stores Home in mPrevContent and pushes a SearchFragment under the back
	 * stack name "search"; typing "va" then only calls updateData("va") on that fragment.
	 */
	private void doSearch(String query) {
        if (!isSearchMode && isSearchClosed)
            return;
        LOGE(TAG, "doSearch()");
		if (mLibraryContent instanceof ISearchable) {
			((ISearchable) mLibraryContent).onSearch(query);
		}

		if (getSearchFilter() == 1 && (mContent != null && mContent.isAdded()) && (mContent instanceof ISearchable)) {
			((ISearchable) mContent).onSearch(query);
		} else {
			if (getSearchFilter() == 2) {
				if (mContent instanceof SearchFragment) {
					((SearchFragment) mContent).updateData(query);
				} else {
                    mPrevContent = mContent;
					mContent = new SearchFragment();
					getSupportFragmentManager().beginTransaction().addToBackStack("search").replace(R.id.content_frame, mContent).commit();
					// Runs the commit now so the new SearchFragment is attached before updateData
					// is called on it.
					getSupportFragmentManager().executePendingTransactions();
					((SearchFragment) mContent).updateData(query);
				}
			}
		}
	}

	/**
	 * Returned by bindToService and needed to unbind in onDestroy.
	 */
	private MusicUtils.ServiceToken mToken;
	/**
	 * Remote playback interface; null until onServiceConnected and after a disconnect, so every
	 * use checks it or catches RemoteException.
	 */
	private ISimplePlaybackService mService;
    private ImageButton mPlayBtn;
    /**
     * A RemoteException leaves the current image unchanged.
     */
    private void setPauseButtonImage() {
        try {
            if (mService != null && mService.isPlaying()) {
                mPlayBtn.setImageResource(R.drawable.player_pause);
            } else {
                mPlayBtn.setImageResource(R.drawable.player_play);
            }
        } catch (RemoteException ex) {
        }
    }

    private ServiceConnection osc = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            mService = ISimplePlaybackService.Stub.asInterface(service);
            Quicklist.getInstance();

            // Player views are wired only once the service exists.
            initPlayerViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    public ISimplePlaybackService getService() {
        return mService;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // The playlist survives destruction only while something is playing.
        if (!MusicUtils.isPlaying())
            Quicklist.getInstance().clearPlaylist();

		if (mToken != null) MusicUtils.unbindFromService(mToken);
		mService = null;
	}

	private View mPlayer;
    private ProgressBar mLoadingProgress;
	/**
	 * Position in ms shown and sought while the user drags the progress bar; -1 means use the
	 * service's own position.
	 */
	private long mPosOverride = -1;
	private View mPlayerClose;

	/**
	 * Starts the panel one player height below its place and animates it up by that height to zero
	 * offset. Visibility is set before queueNextRefresh, which requires a visible player.
	 */
	public void showPlayer() {
		LOGW(TAG, "[SHOW PLAYER]");
        int h = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.player_h);
        mPlayer.setTranslationY(h);
        mPlayer.animate().translationYBy(-h);
        mPlayer.setVisibility(View.VISIBLE);
		long next = refreshNow();
		queueNextRefresh(next);
	}

	private void initPlayerViews() {
        mPlayer = findViewById(R.id.player);

        mPlayBtn = (ImageButton) mPlayer.findViewById(R.id.play);
        mPlayBtn.setOnClickListener(mPlayListener);

        ImageButton prevBtn = (ImageButton) mPlayer.findViewById(R.id.prev);
        prevBtn.setOnClickListener(mPrevListener);
        ImageButton nextBtn = (ImageButton) mPlayer.findViewById(R.id.next);
        nextBtn.setOnClickListener(mNextListener);
        // The progress bar works on a 0..1000 scale (setMax below); the volume bar uses the music
        // stream's own range.
        mProgress = (ProgressBar) mPlayer.findViewById(android.R.id.progress);
        mLoadingProgress = (ProgressBar) mPlayer.findViewById(R.id.load_progress);
        mVolume = (SeekBar) mPlayer.findViewById(R.id.volume);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume =  mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mVolume.setMax(maxVolume);
        mVolume.setProgress(curVolume);
        mVolume.setOnSeekBarChangeListener(mVolumeListener);

        mTotalTime = (TextView) mPlayer.findViewById(R.id.totaltime);
        mCurrentTime = (TextView) mPlayer.findViewById(R.id.currenttime);

        if (mProgress instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgress;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }

        // A track already playing, e.g. after recreation, shows the panel at once.
        if (MusicUtils.isPlaying())
            showPlayer();

        mProgress.setMax(1000);
        long next = refreshNow();
        queueNextRefresh(next);
    }

    private TextView mTotalTime;

    private void doPauseResume() {
        try {
            if (mService != null) {
                if (mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
                refreshNow();
                setPauseButtonImage();
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * A newly selected podcast is opened from its quicklist position and restarts the refresh
     * loop; otherwise the button toggles pause and resume.
     */
    private View.OnClickListener mPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPodcastSelected) {
                MusicUtils.openPosition(Quicklist.getInstance().getCurrentPosition());
                isPodcastSelected = false;

                long next = refreshNow();
                queueNextRefresh(next);
            } else {
                doPauseResume();
            }
        }
    };

    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mService == null) return;
            try {
                mService.prev(false);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    };

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mService == null) return;
            try {
                mService.next();
            } catch (RemoteException ex) {
            }
        }
    };

    private SeekBar mVolume;
    /**
     * Writes user and programmatic changes straight to the music stream with no flags;
     * VolumeReceiver moves the bar when the volume changes elsewhere.
     */
    private SeekBar.OnSeekBarChangeListener mVolumeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    };

    private TextView mCurrentTime;
    private ProgressBar mProgress;

    /**
     * Maps drag progress to a time and caps it at the buffered part, read as a percentage as in
     * refreshNow. Example: 200000 ms track, progress 500 gives 100000; buffer 30 gives 28 after
     * the margin, cap 10*28*200000/1000 = 56000, so 56000 is sought. The seek happens on release,
     * and the override then goes back to -1.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || (mService == null)) {
                return;
            }
            mPosOverride = mDuration * progress / 1000;

            try {
                long buffOverride = Math.max(0, mService.buffer() - 2);
                mPosOverride = Math.min(mPosOverride, 10 * buffOverride * mDuration / 1000);
            } catch (final RemoteException ignored) {
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            try {
                mService.seek(mPosOverride);
            } catch (RemoteException ex) {
            }
            mPosOverride = -1;
        }
    };

	/**
	 * Drives the player refresh loop: each REFRESH redraws and schedules the next one at the delay
	 * refreshNow returns.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				long next = refreshNow();
				queueNextRefresh(next);
				break;

			default:
				break;
			}
		}
	};

    /**
     * While the service prepares a track, a spinner takes the play button's place.
     */
    private void setLoadingVisibility() {
        if (isPreparing()) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mPlayBtn.setVisibility(View.INVISIBLE);
        } else {
            mLoadingProgress.setVisibility(View.GONE);
            mPlayBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the player and returns the delay in ms before the next redraw. 500 is returned with
     * no service, on a RemoteException, or while paused, when the current time blinks instead.
     */
    private long refreshNow() {
		LOGE("MainActivityTablet", "REFRESH NOW!");
        if (mService == null) {
            return 500;
        }
        try {
            setPauseButtonImage();
            setLoadingVisibility();

            long pos = mPosOverride < 0 ? mService.position() : mPosOverride;

            // Reset first so that, if duration() throws, the seek listener uses 0 rather than a
            // stale length.
            mDuration = 0;
            mDuration = mService.duration();
            mTotalTime.setText(MusicUtils.makeTimeString(getContext(), mDuration / 1000));
            if (pos >= 0 && mDuration > 0) {
                mCurrentTime.setText(MusicUtils.makeTimeString(getContext(), pos / 1000));
                int progress = (int) (1000 * pos / mDuration);
                mProgress.setProgress(progress);
                mProgress.setSecondaryProgress(mService.buffer() * 10);

                if (!mService.isPlaying()) {
                    int vis = mCurrentTime.getVisibility();
                    mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    return 500;
                } else {
                    mCurrentTime.setVisibility(View.VISIBLE);
                }
            } else {
                // With no known length the bar is shown full and the time as dashes.
                mCurrentTime.setText("--:--");
                mProgress.setProgress(1000);
            }
            // calculate the number of milliseconds until the next full second,
            // so
            // the counter can be updated at just the right time
            long remaining = 1000 - (pos % 1000);

            // approximate how often we would need to refresh the slider to
            // move it smoothly
            int width = mProgress.getWidth();
            // Before layout the bar has no width; 320 px stands in for the slider-step estimate.
            if (width == 0)
                width = 320;
            // Picks the smaller of the next-second wait and one pixel of slider travel, with a 20
            // ms floor on the slider interval. Example: 180000 ms over 600 px gives 300; at pos
            // 12345, remaining is 655, so 300 is returned.
            long smoothrefreshtime = mDuration / width;

            if (smoothrefreshtime > remaining)
                return remaining;
            if (smoothrefreshtime < 20)
                return 20;
            return smoothrefreshtime;
        } catch (RemoteException ex) {
        }
        return 500;
    }

    /**
     * True between onPause and onResume; no refresh is queued meanwhile.
     */
    private boolean paused;

    /**
     * Clearing every pending callback and message before sending keeps only one refresh scheduled
     * at a time.
     */
    private void queueNextRefresh(long delay) {
        if (!paused && mPlayer != null && mPlayer.getVisibility() == View.VISIBLE) {
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    private VolumeReceiver mVolumeReceiver = new VolumeReceiver();

	@Override
	protected void onResume() {
		super.onResume();

		paused = false;

		long next = refreshNow();
		queueNextRefresh(next);

		// A fresh receiver is registered each resume and unregistered in onPause.
		mDownloadReceiver = new CurrentDownloadReceiver();
		registerDownloadReceiver(this, mDownloadReceiver);

        registerVolumeReceiver();
	}

    private void registerVolumeReceiver() {
        IntentFilter filter = new IntentFilter();
        // Listened for by its literal action string.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mVolumeReceiver, filter);
    }

    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Player widgets exist only after the service connects, hence the null guard.
            if (mVolume != null)
                mVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();

		paused = true;
		// Stops the refresh loop; onResume restarts it.
		mHandler.removeCallbacksAndMessages(null);

		unregisterReceiver(mDownloadReceiver);
	}

	private class CurrentDownloadReceiver extends DownloadReceiver {
		@Override
		public void onStart(String contentId) {
			super.onStart(contentId);

            // Adds an offline warning to the base start handling; progress is only logged.
            if (!isOnline())
                Toast.makeText(MainActivityTablet.this, getResources().getString(R.string.please_connect), Toast.LENGTH_LONG).show();
        }

		@Override
		public void onProgress(String contentId, int progress) {
			LOGE(TAG, "[PROGRESS]: " + progress);
		}

		@Override
		public void onFinish(String contentId, int status) {
			super.onFinish(contentId, status);
		}
	}

	public static View getTut() {
		return tut;
	}

    public View getPlayer() {
        return mPlayer;
    }

    public boolean isPodcastSelected() {
        return isPodcastSelected;
    }

    public void setPodcastSelected(boolean isPodcastSelected) {
        this.isPodcastSelected = isPodcastSelected;
    }

	@Override
	protected void onActivityResult(final int req, final int res, final Intent intent) {
		super.onActivityResult(req, res, intent);

		if (res == RESULT_OK) {
			new Thread() {
				@Override
				public void run() {
					final String token = intent.getStringExtra("token");
					LOGE(TAG, "Atuhorized token received");

					String accessToken;
					try {
						accessToken = getInst(MainActivityTablet.this).getUtil(req).verifyAuth(token);

						setAuthToken(req, getInst(MainActivityTablet.this).getUtil(req).getAccessToken().getToken());
						setAuthSecret(req, getInst(MainActivityTablet.this).getUtil(req).getAccessToken().getSecret());

						LOGE(TAG, "And Finally my accessToken is " + (accessToken != null ? "set" : "null"));

						String shareText = null;
						if (mLibraryContent != null && mLibraryContent instanceof ISharable && mLibraryContent.isVisible())
							shareText = ((ISharable) mLibraryContent).getShareText();

						if (shareText == null && mContent != null && mContent instanceof ISharable)
							shareText = ((ISharable) mContent).getShareText();

						if (shareText != null)
							getInst(MainActivityTablet.this).getUtil(req).share(shareText);

					} catch (Exception e) {
						LOGE(TAG, "Exception", e);
					}
				}
			}.start();
		}
	}
	
	/**
	 * A recoverable problem shows the Play Services resolution dialog; any result other than
	 * success returns false and skips GCM.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				LOGD(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the id with the current versionCode so an app update forces re-registration; commit
	 * writes synchronously and is called from the registration worker thread.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		LOGD(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns "" when no id is stored or it was saved under another versionCode; the
	 * Integer.MIN_VALUE default makes a missing version count as changed.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			LOGD(TAG, "Registration not found.");
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			LOGD(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	/**
	 * gcm.register blocks, so it runs in an AsyncTask. On success the id is posted to the backend
	 * and then saved; on IOException nothing is saved, so the next create tries again.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend();
					LOGD(TAG, msg);

					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					LOGE(TAG, "GCM Registration Exception", ex);
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

		}.execute(null, null, null);
	}

	/**
	 * Ignores its context argument and uses this activity's private preferences file named after
	 * the class.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences(MainActivityTablet.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Queues a POST to the API base URL's gcm_register endpoint with the id as a query parameter;
	 * responses and errors are ignored. Each call creates its own Volley request queue.
	 */
	private void sendRegistrationIdToBackend() {
		LOGW(TAG, "Sending regId: " + regid);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				StringRequest req = new StringRequest(Request.Method.POST, ApiUtils.getAbsoluteUrl(false) + "gcm_register?token=" + regid, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

				Volley.newRequestQueue(getApplicationContext()).add(req);

				return null;
			}
		}.execute(null, null, null);
	}

	public void hideSoftKeyboard() {
		if (mSearchEditText != null)
			UIUtils.hideSoftKeyboard(this, mSearchEditText.getWindowToken());
	}

    /**
     * With the library drawer open, returns the library's tutorial if help was asked for or it has
     * not been shown. Otherwise it returns the shown section's tutorial under the same rule, with
     * Media always allowed. Home also opens the left menu drawer. Refused cases set tut to null;
     * non-tutorial sections return null.
     */
    public View getCurrentTutorialView() {
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            String fragmentName = mLibraryContent.getClass().getSimpleName();
            if (isHelp || shouldShowTutorial(fragmentName))
                tut = ((ITutorial) mLibraryContent).getCurrentTutorialView();
            else {
                tut = null;
                return null;
            }
            return tut;
        } else if (mContent instanceof ITutorial) {
            String fragmentName = mContent.getClass().getSimpleName();

            if (isHelp || shouldShowTutorial(fragmentName) || fragmentName.equals(MediaFragment.class.getSimpleName()))
                tut = ((ITutorial) mContent).getCurrentTutorialView();
            else {
                tut = null;
                return null;
            }

            if (fragmentName.equals(HomeFragment.class.getSimpleName()))
                mDrawerLayout.openDrawer(Gravity.START);

            return tut;
        }
        return null;
    }

    public void setIsHelp(boolean isHelp) {
        this.isHelp = isHelp;
    }

    /**
     * Tutorial overlay for the search bar. Positions are computed once at construction from the
     * filter group's place in the window. Two guide lines start at a quarter and three quarters of
     * its width: a group at x = 100 and 400 wide gives 200 and 400. Stroke and gesture pictures
     * are drawn only in handwriting mode.
     */
    private class SearchTutorial extends TutorialView {

        private Bitmap stroke = null;
        private Bitmap gesture = null;

        private boolean isGesture = false;

        public SearchTutorial(Context context, boolean isGesture) {
            super(context);
            this.isGesture = isGesture;
            init();
        }

        private Path switchPath;

        private float strokeX, strokeY;
        private float gestureX, gestureY;
        private float strokeTextX, strokeTextY;
        private float strokeText2X, strokeText2Y;
        private float switchTextX, switchTextY;
        private float gestureTextX, gestureTextY;

        @Override
        protected void init() {
            super.init();

            stroke = BitmapFactory.decodeResource(mResources, R.drawable.single_stroke);
            gesture = BitmapFactory.decodeResource(mResources, R.drawable.tut_gesture_search);

            int[] loc = new int[2];
            mSearchFilter.getLocationInWindow(loc);

            switchPath = new Path();

            float startX1 = loc[0] + mSearchFilter.getWidth() / 4;
            float startY1 = loc[1] - dp(20) + mSearchFilter.getHeight();

            float startX2 = startX1 + mSearchFilter.getWidth() / 2;
            float startY2 = startY1;

            switchPath = getLinePath(switchPath, startX1, startY1, startX1 + dp(300), startY1 + dp(50));
            switchPath.moveTo(startX2, startY2);
            switchPath.lineTo(startX2, startY2 + dp(50));

            switchTextX = startX1 + dp(300);
            switchTextY = startY2 + dp(30);

            strokeX = dismissX + mResources.getDisplayMetrics().widthPixels;
            strokeY = startY2 + dp(120);

            strokeTextX = strokeX + dp(20);
            strokeTextY = strokeY + stroke.getHeight() + dp(30);

            strokeText2X = strokeTextX;
            strokeText2Y = strokeY - dp(30);

            gestureX = dp(100);
            gestureY = startY2 + dp(120);

            gestureTextX = gestureX;
            gestureTextY = gestureY + gesture.getHeight() + dp(25);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawPath(switchPath, mPaint);
            drawText(mResources.getString(R.string.tutorial_search_switch), canvas, switchTextX, switchTextY, mTextPaint);

            // gesture controls tutorial
            if (isGesture) {
                drawText(mResources.getString(R.string.tutorial_search_stroke), canvas, strokeTextX, strokeTextY, mTextPaint);
                drawText(mResources.getString(R.string.tutorial_search_stroke_single), canvas, strokeText2X, strokeText2Y, mTextPaint);
                drawText(mResources.getString(R.string.tutorial_search_gesture), canvas, gestureTextX, gestureTextY, mTextPaint);

                canvas.drawBitmap(stroke, strokeX, strokeY, mPaint);
                canvas.drawBitmap(gesture, gestureX, gestureY, mPaint);
            }
        }
    }
	
	/**
	 * Builds one menu row per entry of Constants.MENU_CATEGORIES, with MENU_DRAWABLES at the same
	 * index as the left icon. Rows are recycled through ViewHolder tags, and row order must match
	 * selectMenuItem.
	 */
	class MenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return Constants.MENU_CATEGORIES.length;
		}

		@Override
		public Object getItem(int position) {
			return Constants.MENU_CATEGORIES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				v = mInflater.inflate(R.layout.item_menu, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.text);
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			holder.text.setText(Constants.MENU_CATEGORIES[position]);
			holder.text.setCompoundDrawablesWithIntrinsicBounds(Constants.MENU_DRAWABLES[position], 0, 0, 0);

			return v;
		}

		final class ViewHolder {
			TextView text;
		}
	}
	
}
