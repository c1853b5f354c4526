/*
 * Runs the phone layout's main screen. A navigation drawer swaps fragments into one content frame,
 * and a library panel can be dragged up from the bottom and accepts dropped items. A search bar
 * either filters the current fragment or opens a global search fragment, and a mini audio player
 * bound to a playback service shows progress and volume. Fragments reach the activity through the
 * implemented interfaces, and menu items are rebuilt from flags each time invalidateOptionsMenu
 * runs. The library's coordinates are set after its first layout pass, the player's views only
 * after the service connects, and a self-rescheduling handler refreshes the player while it is
 * visible and the activity is not paused.
 */
package com.valvanex.android.ui.phone;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valvanex.android.R;
import com.valvanex.android.SettingsActivity;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.phone.models.NavigationDrawerOptions;
import com.valvanex.android.player.ISimplePlaybackService;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.sync.download.DownloadReceiver;
import com.valvanex.android.ui.common.fragments.BlogFragment;
import com.valvanex.android.ui.common.fragments.WebinarsFragment;
import com.valvanex.android.ui.phone.adapters.NavDrawerListAdapter;
import com.valvanex.android.ui.phone.fragments.CareersFragment;
import com.valvanex.android.ui.phone.fragments.CaseStudiesMainFragment;
import com.valvanex.android.ui.phone.fragments.ContactFragment;
import com.valvanex.android.ui.phone.fragments.EventsFragment;
import com.valvanex.android.ui.phone.fragments.FlashReportsMainFragment;
import com.valvanex.android.ui.phone.fragments.HomeFragment;
import com.valvanex.android.ui.phone.fragments.MediaMainFragment;
import com.valvanex.android.ui.phone.fragments.MyLibraryFragment;
import com.valvanex.android.ui.phone.fragments.SearchMainFragment;
import com.valvanex.android.ui.phone.fragments.SocialMediaFragment;
import com.valvanex.android.ui.phone.fragments.ThoughtLeadershipMainFragment;
import com.valvanex.android.ui.phone.interfaces.BackButtonListener;
import com.valvanex.android.ui.phone.interfaces.ContentTypeProvider;
import com.valvanex.android.ui.phone.interfaces.DragAndDropReactor;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.interfaces.PodcastController;
import com.valvanex.android.ui.phone.models.NavDrawerItem;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.ui.tablet.fragments.SearchFragment;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MainActivityPhone extends FragmentActivity implements DragAndDropReactor, MyLibraryManager, ContentTypeProvider, OnClickListener, PodcastController, MenuOptionsManager{

	/**
	 * Set by buildCurrentTutorialView: reset to null on each call and left null when no tutorial
	 * applies.
	 */
	public static View tutorialView;

	/**
	 * Remote playback interface: null until the service connects, and null again after a
	 * disconnect or onDestroy.
	 */
	private ISimplePlaybackService mService;
	private static String LOGCAT_TAG = LogUtils.makeLogTag(MainActivityPhone.class);

	private static final int REFRESH = 1;
	/**
	 * Each REFRESH message calls refreshNow and queues the next message with the delay it returns.
	 * This makes a loop that ends once queueNextRefresh declines to post, or when onPause or the
	 * player's close button remove all messages.
	 */
	private final Handler mRefreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH:
					queueNextRefresh(refreshNow());
					break;
			}
		}
	};

	private final Handler mHandler = new Handler();

	/**
	 * Passed to MusicUtils.bindToService in onCreate; the player views are wired only from
	 * onServiceConnected, so they never run against a missing service on first setup.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			mService = ISimplePlaybackService.Stub.asInterface(service);
			Quicklist.getInstance();
			initPlayerViews();
		}
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Shared by the main and library search fields to keep them mirrored. When one changes and the
	 * trimmed texts differ (ignoring case), it copies its text into the other field, which fires
	 * this watcher again. On that second call the texts match, so doSearch runs once. Example:
	 * typing "tax" into the main field gives "tax" against "", so the library field is set to
	 * "tax"; the watcher fires again with "tax" against "tax" and calls doSearch("tax").
	 */
	private TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			String queryNormal = mSearchEditText.getText().toString().trim();
			String queryLibrary = mLibrarySearchET.getText().toString().trim();

			if (!queryNormal.equalsIgnoreCase(queryLibrary)) {
				// The Editable's identity tells which of the two fields changed.
				if (s == mSearchEditText.getEditableText()) {
					mLibrarySearchET.setText(queryNormal);
				}
				else {
					mSearchEditText.setText(queryLibrary);
				}
			}
			else {
				doSearch(queryNormal);
			}
		}
	};

	/**
	 * Stops playback, clears the playlist, hides the player and ends the refresh loop. It then
	 * undoes what showPlayer did to the library: the closed coordinate moves back down by the
	 * minimized player height. The panel itself moves only when it is closed; when it is open,
	 * only the coordinate changes, so the next close lands lower.
	 */
	private OnClickListener mPlayerCloseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MusicUtils.stop();
			Quicklist.getInstance().clearPlaylist();
			mPlayer.setVisibility(View.GONE);
			mRefreshHandler.removeCallbacksAndMessages(null);
			// The player comes back expanded, which matches showPlayer sliding it in by the full
			// maximized height.
			isAudioPlayerCollapsed = false;
			float playerMinHeight = getResources().getDimension(R.dimen.player_minimized_height_phone);
			if(mMyLibraryVisible){
				mMyLibraryClosedCoord += playerMinHeight;
				if(!mMyLibraryOpened){
					mMyLibraryLayout.setTranslationY(mMyLibraryLayout.getTranslationY() + playerMinHeight);
				}
			}
		}
	};

	/**
	 * The fragment the activity treats as shown in content_frame. Menu, search and back decisions
	 * test its type.
	 */
	private Fragment mContent;
	/**
	 * The fragment that SearchMainFragment replaced; it becomes mContent again when the "search"
	 * back stack entry is popped.
	 */
	private Fragment mPrevContent;
	private Button mMyLibraryButton;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private LinearLayout mMyLibraryAddLayout;
	private RelativeLayout mMyLibraryContentLayout;
	private LinearLayout mMyLibraryLayout;
	private ImageView searchTrigger;
	/**
	 * Y targets for the library layout, computed in setUpMyLibrary. The opened value is minus the
	 * button height, the closed value leaves only the button showing at the bottom, and the drop
	 * value sits drop_offset_phone above the closed one.
	 */
	private float mMyLibraryOpenedCoord;
	private float mMyLibraryClosedCoord;
	private float mMyLibraryDropCoord;
	/**
	 * Display mode for the library; 1 means list (see updateMenu), and UserUtils.TYPE_GRID means
	 * grid.
	 */
	private int mMyLibraryContentType;

	/**
	 * Used for full open and close swipes; the drop-related swipes use 200 ms.
	 */
	private static final int MY_LIBRARY_SWIPE_DURATION = 1000;
	private int mContentType;
	private boolean isSearchMode = false;
	private View mSearchBar;
	private EditText mSearchEditText;
	private EditText mLibrarySearchET;
	private RadioGroup mSearchFilter;
	private boolean mMyLibraryVisible = false;
	private boolean mMyLibraryOpened = false;

	private View mSavedActionBarView;
	private View mLibrarySearchContainer;

	//Player attributes
	private RelativeLayout mPlayer;
	private View mPlayerClose;
	private ImageButton mPlayBtn;
	private ProgressBar mProgress;
	private ProgressBar mLoadingProgress;
	private TextView mTotalTime;
	private TextView mCurrentTime;
	private SeekBar mVolume;
	private AudioManager mAudioManager;
	private MusicUtils.ServiceToken mToken;
	private long mDuration;
	private boolean paused;
	private boolean isPodcastSelected = false;

	private VolumeReceiver mVolumeReceiver = new VolumeReceiver();
	private DownloadReceiver mDownloadReceiver;
	/**
	 * -1 means no seek is in progress; otherwise it holds the position in ms that refreshNow shows
	 * and that is sent to the service when the touch ends.
	 */
	private long mPosOverride = -1;

	private boolean mMenuListGridOptionsVisible = false;
	private boolean mMenuSearchOptionVisible = false;

	//Home menu - Navigation drawer
	private CharSequence mTitle;
	private NavDrawerListAdapter navigationAdapter;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private int lastHomeMenuItemSelected;

	public PopupHandler mPopupHandler;

	/**
	 * One-shot flag: the next onCreateOptionsMenu or onOptionsItemSelected consumes it and sets it
	 * back to false.
	 */
	private boolean hasToHideMenu = false;

	private GestureDetector gestureDetector;
	/**
	 * Set when the help item is chosen, so buildCurrentTutorialView shows a tutorial even when
	 * UserUtils.shouldShowTutorial says no; cleared in onResume.
	 */
	private boolean isHelp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_phone);

		// Installed before any other setup, so failures later in onCreate reach it.
		Utils.setUncaughtExHandler(Thread.currentThread());

		// An intent carrying a serialized Throwable under "exception" has it logged and reported
		// to Crashlytics; without that extra, ex stays null and nothing is reported.
		Bundle extras = getIntent().getExtras();
		Throwable ex = null;
		if (extras != null) {
			ex = (Throwable) extras.getSerializable("exception");
			LogUtils.LOGE("EXCEPTION", "Got an exception", ex);
		}
		if (ex != null) {
			Crashlytics.logException(ex);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Both sync requests are made on every creation, including recreations.
		SyncServiceHelper.tryGetCategories();
		SyncServiceHelper.tryGetContents();

		mContentType = UserUtils.getContentType();
		mMyLibraryContentType = UserUtils.getMyContentType();

		mPopupHandler = new PopupHandler(this);

		// Must run before selectNavItem, which uses the drawer items, the adapter, the list and
		// the drawer layout built here.
		setUpHomeMenu();

		// The home screen is chosen only on a fresh start. After a restore, the fragment manager
		// brings back the earlier fragment, which becomes the active content again.
		if (savedInstanceState == null) {
			selectNavItem(0);
		}
		else {
			mContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// The search menu item is hidden only while the home fragment is the content, the same
			// rule switchFragment applies.
			setSearchMenuOptionVisibility(!(mContent instanceof HomeFragment));
		}

		mMyLibraryLayout = (LinearLayout) findViewById(R.id.my_library_outer_layout);
		// Sizes are zero until the first layout pass, so setUpMyLibrary is deferred to this
		// listener.
		mMyLibraryLayout.addOnLayoutChangeListener(mOnLayoutChangeListener);

		mSearchBar = findViewById(R.id.search_bar_phone);
		mSearchEditText = (EditText) findViewById(R.id.searchFilter);
		mSearchEditText.addTextChangedListener(mSearchTextWatcher);
		mSearchFilter = (RadioGroup) findViewById(R.id.filter_target);
		// A stored filter of 2 selects "all"; any other value selects "this". The check happens
		// before the listener is attached, so it sends no broadcast and starts no search.
		mSearchFilter.check(UserUtils.getSearchFilter() == 2 ? R.id.filter_all : R.id.filter_this);

		searchTrigger = (ImageView)findViewById(R.id.searchAction);
		searchTrigger.setOnClickListener(this);

		mMyLibraryContentLayout = (RelativeLayout) findViewById(R.id.my_library_layout);
		mMyLibraryAddLayout = (LinearLayout) findViewById(R.id.my_library_add);
		mMyLibraryAddLayout.setOnDragListener(mDragListener);

		mLibrarySearchContainer = findViewById(R.id.library_search_container);
		mLibrarySearchET = (EditText) findViewById(R.id.library_search_filter);
		mLibrarySearchET.addTextChangedListener(mSearchTextWatcher);
		// Attached only now, since the handler reads mSearchEditText and mSearchBar, which must
		// already be assigned.
		mSearchFilter.setOnCheckedChangeListener(mOnSearchFilterListener);

		// The token is kept for MusicUtils.unbindFromService in onDestroy.
		mToken = MusicUtils.bindToService(osc);
		mPlayerClose = findViewById(R.id.player_close);
		mPlayerClose.setOnClickListener(mPlayerCloseListener);

		// Runs on each creation; files already present on external storage are skipped.
		copyAssetsToSdCard();
	}

	/**
	 * Builds the drawer items, binds them to the list through the adapter, and connects the toggle
	 * that drives the action bar home button.
	 */
	private void setUpHomeMenu(){
		getHomeMenuItems();
		mTitle = getTitle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setScrimColor(getResources().getColor(R.color.home_menu_shadow_phone));

		navigationAdapter = new NavDrawerListAdapter(getApplicationContext(),navDrawerItems);
		mDrawerList.setAdapter(navigationAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.open, R.string.close){

			@Override
			public void onDrawerClosed(View view) {
				Log.i(LOGCAT_TAG, "DRAWERCLOSED");
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				Log.i(LOGCAT_TAG, "DRAWEROPENED");
				// Opening the drawer shows the stored title and rebuilds the menu.
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	/**
	 * Looks up the platform's status_bar_height dimension by name; returns 0 when the resource is
	 * not found.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Resolves the theme's actionBarSize into pixels; returns 0 when the attribute does not
	 * resolve.
	 */
	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * Called once, from the layout listener, when real heights are known. Example: drawer height
	 * 1920, button 120, drop offset 300. The frame becomes 1920 tall and the library layout 2040
	 * tall, and the coordinates become opened -120, closed 1800 and drop 1500. The panel starts at
	 * Y 1800, closed. The library fragment is then committed into its frame.
	 */
	private void setUpMyLibrary(){
		mMyLibraryButton = (Button) findViewById(R.id.my_library_button);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.my_library_frame);
		mMyLibraryButton.setOnTouchListener(mTouchListener );
		float contentHeight = mMyLibraryContentLayout.getHeight();
		float myLibButtonHeight = mMyLibraryButton.getHeight();
		float myLibraryDropOffset = getResources().getDimension(R.dimen.drop_offset_phone);
		float screenHeight = mDrawerLayout.getHeight();

		//Set FrameLayout height
		LayoutParams layoutParams = frameLayout.getLayoutParams();
		layoutParams.height = (int)screenHeight;
		frameLayout.setLayoutParams(layoutParams);
		frameLayout.invalidate();

		//Set LinearLayout height
		layoutParams = mMyLibraryLayout.getLayoutParams();
		// One button height taller than the screen, so that when opened at minus the button height
		// the content still fills the screen.
		layoutParams.height = (int)screenHeight + (int)myLibButtonHeight;
		mMyLibraryLayout.setLayoutParams(layoutParams);

		mMyLibraryOpenedCoord = -myLibButtonHeight;
		mMyLibraryClosedCoord = screenHeight - myLibButtonHeight;
		mMyLibraryDropCoord = screenHeight - myLibraryDropOffset - myLibButtonHeight;
		mMyLibraryLayout.setY((int)screenHeight - myLibButtonHeight);


		getSupportFragmentManager().beginTransaction().replace(R.id.my_library_frame, new MyLibraryFragment()).commit();
	}

	/**
	 * Eight entries. A list index is what selectNavItem passes to
	 * NavigationDrawerOptions.getOptionForPosition, so this order must match that mapping. Index 0
	 * starts checked, in step with lastHomeMenuItemSelected.
	 */
	private void getHomeMenuItems(){
		navDrawerItems = new ArrayList<NavDrawerItem>();

		navDrawerItems.add(new NavDrawerItem("Home", R.drawable.nav_home, R.drawable.nav_home_pressed));
		navDrawerItems.add(new NavDrawerItem("Thought Leadership", R.drawable.nav_library, R.drawable.nav_library_pressed));
		navDrawerItems.add(new NavDrawerItem("Media", R.drawable.nav_media,R.drawable.nav_media_pressed));
		navDrawerItems.add(new NavDrawerItem("Case Studies", R.drawable.nav_casestudies,R.drawable.nav_casestudies_pressed));
		navDrawerItems.add(new NavDrawerItem("Flash Reports", R.drawable.nav_news,R.drawable.nav_news_pressed));
		navDrawerItems.add(new NavDrawerItem("Social Media", R.drawable.nav_socialmedia,R.drawable.nav_socialmedia_pressed));
		navDrawerItems.add(new NavDrawerItem("Blog", R.drawable.nav_blog,R.drawable.nav_blog_pressed));
		navDrawerItems.add(new NavDrawerItem("Contacts", R.drawable.nav_contact,R.drawable.nav_contact_pressed));

		lastHomeMenuItemSelected = 0;
		navDrawerItems.get(0).setChecked(true);
	}

	/**
	 * Listens on the library's "add" area. The drop's local state is either a String id or a
	 * String array holding id then type, so an array needs at least two elements. Type "job" goes
	 * to modifyMineJob and every other type to modifyMine; offline, a toast shows and nothing is
	 * saved. Returning true for every action keeps this view receiving the drag's events after it
	 * starts.
	 */
	private OnDragListener mDragListener = new OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					Object state = event.getLocalState();
					String id = null;
					String type = null;
					if (state instanceof String) {
						id = (String) state;
					}
					else if (state instanceof String[]) {
						id = ((String[]) state)[0];
						type = ((String[]) state)[1];
					}

					if (!Utils.isOnline()) {
						Toast.makeText(MainActivityPhone.this, (getResources().getString(R.string.can_not_save)), Toast.LENGTH_LONG).show();
					}
					else if (id != null && !"job".equals(type)) {
						DatabaseHelper.getInstance().modifyMine(id, true,MainActivityPhone.this);
					}
					else if (id != null){
						DatabaseHelper.getInstance().modifyMineJob(id, true, MainActivityPhone.this);
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					// The library is restored after a 50 ms delay, after the drop has been
					// handled. mHandler is used because the player's refreshes clear mRefreshHandler.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Swaps the drop area back to the library content and closes the panel
							// that reactOnDragEvent raised.
							mMyLibraryAddLayout.setVisibility(View.GONE);
							mMyLibraryContentLayout.setVisibility(View.VISIBLE);
							swipeMyLibrary(200, mMyLibraryClosedCoord);
						}
					}, 50);
					break;
			}

			return true;
		}
	};

	/**
	 * Drags the library panel with its button and consumes the whole gesture by returning true. On
	 * down, the offset is decor height minus raw touch Y minus 26 dp. On move, translation is rawY
	 * minus twice the button height plus that offset. Example: decor 1920, touch at 1850, density
	 * 3 (26 dp = 78): offset -8. With a 120 button, moving to rawY 1500 gives 1500 - 240 - 8 =
	 * 1252. On release the panel snaps.
	 */
	private OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			final int action = MotionEventCompat.getActionMasked(ev);
			float y;
			switch (action) {
				case (MotionEvent.ACTION_DOWN):
					mStartYDiff = getWindow().getDecorView().getHeight() - ev.getRawY() - (26f * getResources().getDisplayMetrics().density);
					break;
				case (MotionEvent.ACTION_MOVE):
					y = ev.getRawY() - mMyLibraryButton.getHeight() - (mMyLibraryButton.getHeight() - mStartYDiff);
					mMyLibraryLayout.setTranslationY(y);
					break;
				case (MotionEvent.ACTION_UP):
					resetMyLibraryPosition();
					break;
				default:
					break;
			}
			return true;
		}
	};

	/**
	 * Snaps by position. Below the drop coordinate it closes in 200 ms, otherwise it opens fully.
	 * Example with drop 1500: Y 1600 closes, Y 1400 opens.
	 */
	private void resetMyLibraryPosition() {
		if (mMyLibraryLayout.getY() > mMyLibraryDropCoord) {
			swipeMyLibrary(200, mMyLibraryClosedCoord);
		}
		else {
			swipeMyLibrary(MY_LIBRARY_SWIPE_DURATION, mMyLibraryOpenedCoord);
		}
	}

	private float mStartYDiff = 0f;

	/**
	 * Removes itself after the first call, so later layout passes never reset the library
	 * coordinates or re-add its fragment.
	 */
	private OnLayoutChangeListener mOnLayoutChangeListener = new OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			MainActivityPhone.this.setUpMyLibrary();
			mMyLibraryLayout.removeOnLayoutChangeListener(this);
		}
	};

	/**
	 * Does nothing while the layout field is unset. The opened and closed state is updated as the
	 * animation starts, not when it ends. A 10 px tolerance matches targets that are computed
	 * floats. A target near neither value, such as the drop coordinate, leaves the state
	 * unchanged.
	 */
	private void swipeMyLibrary(int duration, float position) {
		if (mMyLibraryLayout != null) {
			ObjectAnimator animation = ObjectAnimator.ofFloat(mMyLibraryLayout, "y", position);
			animation.setDuration(duration);
			animation.start();
			if (Math.abs(position - mMyLibraryOpenedCoord) < 10f) {
				setMyLibraryOpened(true);
			}
			if (Math.abs(position - mMyLibraryClosedCoord) < 10f) {
				setMyLibraryOpened(false);
			}
			invalidateOptionsMenu();
		}
	}

	/**
	 * Order matters in both branches. showActionBarTitle returns early once mMyLibraryOpened is
	 * true, so the title is set before the flag. restoreActionBarView acts only while the flag is
	 * still true, so it runs before the flag is cleared.
	 */
	private void setMyLibraryOpened(boolean opened) {
		if (opened) {
			showActionBarTitle("My Library");
			mMyLibraryOpened = true;
			// Tutorial key is the class's simple name plus "library".
			Utils.showPhoneTutorial(this, getClass().getSimpleName() + "library");
		}
		else {
			restoreActionBarView();
			mMyLibraryOpened = false;
		}
		invalidateOptionsMenu();
	}

	public Fragment getActiveContent() {
		return mContent;
	}

	/**
	 * Returns false while a hide is pending, which keeps the menu from showing; the flag is
	 * consumed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;
		getMenuInflater().inflate(R.menu.main_phone, menu);
		menu.findItem(R.id.action_search_phone).setVisible(mMenuSearchOptionVisible);
		menu.findItem(R.id.action_settings).setVisible(true);
		if(hasToHideMenu){
			hasToHideMenu = false;
			hideMenu(menu);
		}
		else{
			updateMenu(menu);
			handled = true;
		}
		return handled;
	}

	private void hideMenu(Menu menu){
		menu.findItem(R.id.action_search_phone).setVisible(false);
		menu.findItem(R.id.action_switch_view_list).setVisible(false);
		menu.findItem(R.id.action_switch_view_grid).setVisible(false);
		menu.findItem(R.id.action_settings).setVisible(false);
		menu.findItem(R.id.action_help).setVisible(false);
	}

	/**
	 * Reloads the stored display mode for whichever view is active, the library or the main
	 * content. The list item shows only while the grid mode is active, and the grid item only
	 * while list mode is active, so each offers the other mode. An open popup hides all items.
	 */
	private void updateMenu(Menu menu) {
		boolean listViewVisible;
		if (mMyLibraryOpened) {
			mMyLibraryContentType = UserUtils.getMyContentType();
			listViewVisible = mMyLibraryContentType == 1;
		}
		else {
			mContentType = UserUtils.getContentType();
			listViewVisible = mContentType == 1;
		}

		if(mPopupHandler.isPopupVisible()){
			menu.findItem(R.id.action_switch_view_list).setVisible(false);
			menu.findItem(R.id.action_switch_view_grid).setVisible(false);
			menu.findItem(R.id.action_settings).setVisible(false);
			menu.findItem(R.id.action_help).setVisible(false);
			menu.findItem(R.id.action_search_phone).setVisible(false);
		}
		else {
			menu.findItem(R.id.action_switch_view_list).setVisible(!listViewVisible && mMenuListGridOptionsVisible);
			menu.findItem(R.id.action_switch_view_grid).setVisible(listViewVisible && mMenuListGridOptionsVisible);
			menu.findItem(R.id.action_help).setVisible(mContent instanceof ITutorial);
			menu.findItem(R.id.action_search_phone).setVisible(mMenuSearchOptionVisible);
			menu.findItem(R.id.action_settings).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// A pending hide swallows this selection and clears the flag.
		if(hasToHideMenu){
			hasToHideMenu = false;
			handled = false;
		}
		else if(mDrawerToggle.onOptionsItemSelected(item)){
			handled = true;
		}
		else{

			switch (item.getItemId()) {
				case R.id.action_help:
					isHelp = true;
					// Tutorial key is the content fragment's simple name; isHelp forces it to
					// show.
					Utils.showPhoneTutorial(this,mContent.getClass().getSimpleName());
					break;
				case R.id.action_settings:
					startActivity(new Intent(MainActivityPhone.this, SettingsActivity.class));
					break;
				case R.id.action_search_phone:
					if (mSearchBar.getVisibility() == View.GONE) {
						toggleSearchVisibility();
					}
					else {
						closeSearch();
					}
					break;
				case R.id.action_switch_view_list:
					if (mMyLibraryOpened) {
						// The assignment updates the field and passes the same value to storage in
						// one step.
						UserUtils.setMyContentType(mMyLibraryContentType = 1);
					}
					else {
						UserUtils.setContentType(mContentType = 1);
					}
					invalidateOptionsMenu();
					break;
				case R.id.action_switch_view_grid:
					if (mMyLibraryOpened) {
						UserUtils.setMyContentType(mMyLibraryContentType = UserUtils.TYPE_GRID);
					}
					else {
						UserUtils.setContentType(mContentType = UserUtils.TYPE_GRID);
					}
					invalidateOptionsMenu();
					break;
				default:
					handled =super.onOptionsItemSelected(item);
			}
		}


		return handled;
	}

	/**
	 * Called by fragments when a drag starts. It shows the drop area in place of the content and
	 * raises the panel to the drop coordinate. That target matches neither the opened nor the
	 * closed value, so the opened flag is unchanged.
	 */
	@Override
	public void reactOnDragEvent() {
		mMyLibraryAddLayout.setVisibility(View.VISIBLE);
		mMyLibraryContentLayout.setVisibility(View.GONE);
		swipeMyLibrary(200, mMyLibraryDropCoord);
	}

	/**
	 * The flag also decides whether switchFragment, showPlayer and the player's close button move
	 * the library.
	 */
	@Override
	public void myLibrarySetVisible(boolean visible) {
		mMyLibraryVisible = visible;
		if (visible) {
			mMyLibraryLayout.setVisibility(View.VISIBLE);
		}
		else {
			mMyLibraryLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public int getContentType() {
		return mContentType;
	}

	@Override
	public int getMyLibraryContentType() {
		return mMyLibraryContentType;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(LOGCAT_TAG, "NAVIGATIONDRAWERITEMCLICKED");
			selectNavItem(position);
		}
	}

	/**
	 * Each of these setters stores its flag and then invalidates the menu, so onCreateOptionsMenu
	 * reads the new value.
	 */
	@Override
	public void setGridListMenuOptionsVisibility(boolean visible){
		mMenuListGridOptionsVisible = visible;
		this.invalidateOptionsMenu();
	}

	@Override
	public void setSearchMenuOptionVisibility(boolean visible) {
		mMenuSearchOptionVisible = visible;
		this.invalidateOptionsMenu();
	}

	@Override
	public void hideOptionsMenu(boolean hide){
		hasToHideMenu = hide;
		this.invalidateOptionsMenu();
	}

	/**
	 * The position must be a valid index into navDrawerItems (0 to 7). Some options hide the
	 * action bar title and others set it. Afterwards the checked mark moves. Example: from Media
	 * (2) to Blog (6), item 2 is unchecked, 6 is checked and 6 is remembered.
	 */
	public void selectNavItem(int position){
		Log.i(LOGCAT_TAG, "Navigation drawer option position :" + String.valueOf(position));

		switch(NavigationDrawerOptions.getOptionForPosition(position)){
			case THOUGHT_LEADERSHIP:
				hideActionBarTitle();
				switchFragment(new ThoughtLeadershipMainFragment());
				break;
			case MEDIA:
				hideActionBarTitle();
				switchFragment(new MediaMainFragment());
				break;
			case CASE_STUDIES:
				switchFragment(new CaseStudiesMainFragment());
				break;
			case CONTACTS:
				switchFragment(new ContactFragment());
				setTitle("Contacts");
				break;
			case HOME:
				switchFragment(new HomeFragment());
				setTitle("Advisory Hub");
				break;
			case SOCIAL_MEDIA:
				switchFragment(new SocialMediaFragment());
				setTitle("Social Media");
				break;
			case WEBINARS:
				switchFragment(new WebinarsFragment());
				setTitle("Webinars");
				break;
			case BLOG:
				switchFragment(new BlogFragment());
				setTitle("Blog");
				break;
			case FLASH_REPORT:
				switchFragment(new FlashReportsMainFragment());
				setTitle("Flash Report");
				break;
			default:
				break;
		}

		navDrawerItems.get(lastHomeMenuItemSelected).setChecked(false);
		lastHomeMenuItemSelected = position;
		navDrawerItems.get(position).setChecked(true);
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);

		// The adapter redraws the items using their updated checked state.
		navigationAdapter.notifyDataSetChanged();
	}

	/**
	 * Closes the popup, the library and the search bar first; this happens even when the fragment
	 * is null, which then returns without switching.
	 */
	public void switchFragment(Fragment fragment) {

		if(mPopupHandler != null) {
			mPopupHandler.closePopupNoAnimation();
		}
		if (mMyLibraryVisible) {
			swipeMyLibrary(MY_LIBRARY_SWIPE_DURATION, mMyLibraryClosedCoord);
		}
		if(isSearchMode){
			toggleSearchVisibility();
		}

		if (fragment == null) {
			return;
		}

		String currentContent = null;
		if(mContent != null){
			currentContent = mContent.getClass().getSimpleName();
		}

		String targetContent = fragment.getClass().getSimpleName();

		mDrawerLayout.closeDrawer(mDrawerList);

		// Selecting the same fragment class again skips the transaction and keeps the shown
		// instance.
		if(!targetContent.equals(currentContent)){
			mContent = fragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		}

		// Search is offered everywhere except the home fragment.
		setSearchMenuOptionVisibility(!(fragment instanceof HomeFragment));
		invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With paused set, queueNextRefresh posts nothing, so the refresh loop stays stopped until
		// onResume.
		paused = true;
		mRefreshHandler.removeCallbacksAndMessages(null);
		// Both receivers are registered in onResume, so registration and removal stay paired
		// across the lifecycle.
		unregisterReceiver(mDownloadReceiver);
		unregisterReceiver(mVolumeReceiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		isHelp = false;
		paused = false;
		queueNextRefresh(refreshNow());
		// A new receiver object is created on each resume and registered through
		// Utils.registerDownloadReceiver.
		mDownloadReceiver = new CurrentDownloadReceiver();
		Utils.registerDownloadReceiver(this, mDownloadReceiver);
		registerVolumeReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The playlist is kept while audio still plays, so playback can outlive this activity.
		if (!MusicUtils.isPlaying()) {
			Quicklist.getInstance().clearPlaylist();
		}
		if (mToken != null) {
			MusicUtils.unbindFromService(mToken);
		}
		mService = null;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so that opening the drawer can show the same title again.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after restore so the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		invalidateOptionsMenu();
	}

	/**
	 * Skipped while the library is open, so the library title stays. The action bar's custom view
	 * is saved for restoreActionBarView.
	 */
	public void showActionBarTitle(String title){
		if(mMyLibraryOpened){
			return;
		}

		ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		setTitle(title);
		mSavedActionBarView = actionBar.getCustomView();
	}

	public void saveActionBarCustomView(){
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		mSavedActionBarView = actionBar.getCustomView();
	}

	public void hideActionBarTitle(){
		getActionBar().setDisplayShowTitleEnabled(false);
	}

	/**
	 * Acts only while the library flag is still set, which is why setMyLibraryOpened calls it
	 * before clearing the flag.
	 */
	private void restoreActionBarView() {
		if (mMyLibraryOpened) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(mSavedActionBarView);
		}
	}

	/**
	 * Leaving global search pops the "search" back stack entry that doSearch pushed and restores
	 * the fragment it replaced.
	 */
	private void switchToThisTab() {
		if (mContent instanceof SearchMainFragment) {
			getSupportFragmentManager().popBackStack();
			mContent = mPrevContent;
		}
	}

	private void toggleSearchVisibility() {
		int visibility = mSearchBar.getVisibility();
		// Search mode turns on when the bar was hidden, since this call is about to show it.
		isSearchMode = visibility == View.GONE;

		if (isSearchMode && !mMyLibraryOpened) {
			Utils.showPhoneTutorial(this, getClass().getSimpleName() + "search");
		}

		// Both bars always share one visibility.
		visibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
		mSearchBar.setVisibility(visibility);
		mLibrarySearchContainer.setVisibility(visibility);

		if (isSearchMode) {
			// For these fragments only the "all" filter applies, so "this" is disabled. check()
			// fires mOnSearchFilterListener when the selection changes.
			if ((mContent instanceof ContactFragment) || (mContent instanceof CareersFragment) || (mContent instanceof EventsFragment) || (mContent instanceof SocialMediaFragment) || (mContent instanceof BlogFragment) || (mContent instanceof WebinarsFragment)) {
				mSearchFilter.check(R.id.filter_all);
				mSearchBar.findViewById(R.id.filter_this).setEnabled(false);
			}
			else {
				mSearchFilter.check(UserUtils.getSearchFilter() == 2 ? R.id.filter_all : R.id.filter_this);
				mSearchBar.findViewById(R.id.filter_this).setEnabled(true);
			}

			// Clearing the fields fires the shared watcher, which keeps them equal; the explicit
			// doSearch("") then runs a search with an empty query.
			mSearchEditText.getText().clear();
			mLibrarySearchET.getText().clear();
			doSearch("");
		}
		else {
			hideSoftKeyboard();
			// Closing sends an empty query and cancels the fragment's own search.
			UIUtils.sendSearchBroadcast("");
			if (mContent instanceof ISearchable) {
				((ISearchable) mContent).cancelSearch();
			}
		}
	}

	public void hideSoftKeyboard() {
		if (mSearchEditText != null) {
			UIUtils.hideSoftKeyboard(this, mSearchEditText.getWindowToken());
		}
	}

	/**
	 * Inside a search fragment the back path pops it and toggles the bar; otherwise the bar is
	 * toggled directly and the stored filter is re-selected.
	 */
	private void closeSearch() {
		if ((mContent instanceof SearchFragment) || (mContent instanceof SearchMainFragment)) {
			onBackPressed();
			isSearchMode = false;
		}
		else {
			toggleSearchVisibility();
			mSearchFilter.check(UserUtils.getSearchFilter() == 2 ? R.id.filter_all : R.id.filter_this);
		}
	}

	/**
	 * Stores 1 for "this" and 2 for "all"; choosing "this" first leaves global search. Both
	 * options ignore clicks for 1000 ms, and the re-enable runs on mHandler, which the refresh
	 * loop never clears. In search mode the current query is re-run under the new filter.
	 */
	private RadioGroup.OnCheckedChangeListener mOnSearchFilterListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.filter_this:
					switchToThisTab();
					UserUtils.setSearchFilter(1);
					break;
				case R.id.filter_all:
					UserUtils.setSearchFilter(2);
					break;
			}

			mSearchBar.findViewById(R.id.filter_this).setClickable(false);
			mSearchBar.findViewById(R.id.filter_all).setClickable(false);

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mSearchBar.findViewById(R.id.filter_this).setClickable(true);
					mSearchBar.findViewById(R.id.filter_all).setClickable(true);
				}
			}, 1000);

			UIUtils.sendSearchModeBroadcast();
			if (isSearchMode) {
				doSearch(mSearchEditText.getText().toString().trim());
			}
		}
	};

	/**
	 * Only in search mode. Filter 1 passes the query to the current fragment when it is added and
	 * searchable. Filter 2 reuses the global search fragment or pushes a new one on the "search"
	 * back stack. executePendingTransactions makes it attached before updateData receives the
	 * query.
	 */
	private void doSearch(String query) {
		if (isSearchMode) {
			UIUtils.sendSearchBroadcast(query);
			if ((UserUtils.getSearchFilter() == 1) && (mContent != null) && mContent.isAdded() && (mContent instanceof ISearchable)) {
				((ISearchable) mContent).onSearch(query);
			}
			else if ((UserUtils.getSearchFilter() == 2)) {
				if (mContent instanceof SearchMainFragment) {
					((SearchMainFragment) mContent).updateData(query);
				}
				else {
					mPrevContent = mContent;
					mContent = new SearchMainFragment();
					getSupportFragmentManager().beginTransaction().addToBackStack("search").replace(R.id.content_frame, mContent).commit();
					getSupportFragmentManager().executePendingTransactions();
					((SearchMainFragment) mContent).updateData(query);
				}
			}
		}
	}

	/**
	 * Priority order: whenever mPopupHandler.canGoBack() is true nothing else here runs. Otherwise
	 * a fragment that handles back comes first, then leaving search, then closing the library,
	 * then the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		if(!mPopupHandler.canGoBack()){
			if(mContent instanceof BackButtonListener && ((BackButtonListener)mContent).onBackPressed()){
				return;
			}
			else if (isSearchMode) {
				if (mContent instanceof ISearchable) {
					((ISearchable) mContent).cancelSearch();
				}
				if (mContent instanceof SearchMainFragment) {
					getSupportFragmentManager().popBackStack();
					mContent = mPrevContent;
				}
				toggleSearchVisibility();
				return;
			}
			else if (mMyLibraryOpened) {
				swipeMyLibrary(MY_LIBRARY_SWIPE_DURATION, mMyLibraryClosedCoord);
			}
			else{
				super.onBackPressed();
			}
		}
	}

	private boolean isAudioPlayerCollapsed = false;

	/**
	 * Runs on each service connection. The volume bar spans the music stream's full range, and a
	 * seek listener is attached only when the progress view is a SeekBar. The player shows at once
	 * when audio is already playing.
	 */
	private void initPlayerViews() {

		isAudioPlayerCollapsed=false;
		mPlayer = (RelativeLayout) findViewById(R.id.player);

		Resources resources = getResources();
		final float playerMaxHeight = resources.getDimension(R.dimen.player_maximized_height_phone);
		final float playerMinHeight = resources.getDimension(R.dimen.player_minimized_height_phone);

		mPlayBtn = (ImageButton) mPlayer.findViewById(R.id.play);
		mPlayBtn.setOnClickListener(mPlayListener);
		ImageButton prevBtn = (ImageButton) mPlayer.findViewById(R.id.prev);
		prevBtn.setOnClickListener(mPrevListener);
		ImageButton nextBtn = (ImageButton) mPlayer.findViewById(R.id.next);
		nextBtn.setOnClickListener(mNextListener);

		mProgress = (ProgressBar) mPlayer.findViewById(android.R.id.progress);
		mLoadingProgress = (ProgressBar) mPlayer.findViewById(R.id.load_progress);

		//volume controls
		mVolume = (SeekBar) mPlayer.findViewById(R.id.volume);
		mAudioManager = (AudioManager) MainActivityPhone.this.getSystemService(AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mVolume.setMax(maxVolume);
		mVolume.setProgress(curVolume);
		mVolume.setOnSeekBarChangeListener(mVolumeListener);

		mTotalTime = (TextView) mPlayer.findViewById(R.id.totaltime);
		mCurrentTime = (TextView) mPlayer.findViewById(R.id.currenttime);

		if (mProgress instanceof SeekBar) {
			((SeekBar) mProgress).setOnSeekBarChangeListener(mSeekListener);
		}

		if (MusicUtils.isPlaying()) {
			showPlayer();
		}

		// A 0 to 1000 scale; refreshNow and the seek listener both convert through it.
		mProgress.setMax(1000);

		queueNextRefresh(refreshNow());

		// Toggles between collapsed and expanded by the height difference. Example: max 200, min
		// 60; collapsing moves the player down by 140 and expanding moves it back up by 140.
		findViewById(R.id.player_scale).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAudioPlayerCollapsed) {
					mPlayer.animate().translationYBy(playerMinHeight - playerMaxHeight).start();
				}
				else {
					mPlayer.animate().translationYBy(playerMaxHeight - playerMinHeight).start();
				}
				isAudioPlayerCollapsed = !isAudioPlayerCollapsed;
			}
		});
	}

	private OnClickListener mPlayListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// After a podcast is chosen, the first press opens the playlist's current position
			// instead of toggling pause.
			if (isPodcastSelected) {
				MusicUtils.openPosition(Quicklist.getInstance().getCurrentPosition());
				isPodcastSelected = false;
				queueNextRefresh(refreshNow());
			}
			else {
				doPauseResume();
			}
		}
	};

	private OnClickListener mPrevListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mService != null) {
				try {
					mService.prev(false);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private OnClickListener mNextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mService != null) {
				try {
					mService.next();

				} catch (RemoteException e) {
				}
			}
		}
	};

	private OnSeekBarChangeListener mVolumeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		// Every progress change sets the stream volume, including changes made by VolumeReceiver;
		// flag 0 shows no system volume UI.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	};

	/**
	 * Listener used to handle seek bar progress change.
	 */
	private OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar bar) {}

		// Converts progress on the 0 to 1000 scale to ms, then caps it at the buffered part.
		// buffer() is read as a percentage, two points are kept as margin, and the result cannot
		// go below 0. Example: duration 300000, progress 500 gives 150000; buffer 42 caps it at 10
		// * 40 * 300000 / 1000 = 120000.
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser || (mService == null)) {
				return;
			}
			mPosOverride = mDuration * progress / 1000;
			try {
				long buffOverride = Math.max(0, mService.buffer() - 2);
				mPosOverride = Math.min(mPosOverride, 10 * (buffOverride) * mDuration / 1000);
			} catch (RemoteException e) {}
		}

		// The seek is sent only on release, and the override then goes back to -1 so refreshNow
		// reads the service position again.
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			try {
				mService.seek(mPosOverride);
			} catch (RemoteException e) {}
			mPosOverride = -1;
		}
	};

	/**
	 * Sets current played data and pause state.
	 *
	 * @return next update in ms.
	 */
	private long refreshNow() {
		// Returns the delay in ms before the next refresh: 500 without a service, on a remote
		// failure, or while paused.
		long remaining;
		if (mService == null) {
			remaining = 500;
		}
		else {
			try {
				setPauseButtonImage();
				setLoadingVisibility();
				long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
				// Reset first, so a failed duration() leaves 0 instead of the previous track's
				// length.
				mDuration = 0;
				mDuration = mService.duration();
				mTotalTime.setText(MusicUtils.makeTimeString(Utils.getContext(), mDuration / 1000));
				if ((pos >= 0) && (mDuration > 0)) {

					mCurrentTime.setText(MusicUtils.makeTimeString(Utils.getContext(), pos / 1000));
					mProgress.setProgress((int) ((1000 * pos) / mDuration));
					mProgress.setSecondaryProgress(mService.buffer() * 10);

					if (!mService.isPlaying()) {
						// While paused the current time blinks, showing and hiding on each 500 ms
						// tick.
						mCurrentTime.setVisibility(mCurrentTime.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
						return 500;
					}
					else {
						mCurrentTime.setVisibility(View.VISIBLE);
					}
				}
				else {
					// An unknown position or duration shows a placeholder time and a full bar.
					mCurrentTime.setText("--:--");
					mProgress.setProgress(1000);
				}
				// Waits until the next whole second, or less when a smoother step is needed.
				// Example: pos 12345 gives 655 ms. With duration 300000 and width 600, each pixel
				// is 500 ms, so 500 is used. With duration 6000 each pixel is 10 ms, which is
				// raised to the 20 ms floor.
				remaining = 1000 - (pos % 1000);
				int width = mProgress.getWidth();
				if (width == 0) {
					// Width is 0 before layout; 320 stands in for it.
					width = 320;
				}
				long smoothrefreshtime = mDuration / width;
				if (smoothrefreshtime <= remaining) {
					if (smoothrefreshtime < 20) {
						remaining = 20;
					}
					else {
						remaining = smoothrefreshtime;
					}
				}
			} catch (final RemoteException ex) {
				remaining = 500;
			}
		}
		return remaining;
	}


	private void setPauseButtonImage() {
		try {
			if ((mService != null) && mService.isPlaying()) {
				mPlayBtn.setImageResource(R.drawable.ap_pc_pause);
			}
			else {
				mPlayBtn.setImageResource(R.drawable.ap_pc_play);
			}
		} catch (RemoteException ex) {}
	}

	private void setLoadingVisibility() {
		// While the service prepares, a spinner takes the play button's place.
		if (MusicUtils.isPreparing()) {
			mLoadingProgress.setVisibility(View.VISIBLE);
			mPlayBtn.setVisibility(View.INVISIBLE);
		}
		else {
			mLoadingProgress.setVisibility(View.GONE);
			mPlayBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps at most one pending refresh: every earlier message is removed before the new one is
	 * sent. Nothing is queued while paused or while the player is hidden.
	 */
	private void queueNextRefresh(long delay) {
		if (!paused && (mPlayer != null) && (mPlayer.getVisibility() == View.VISIBLE)) {
			Message msg = mRefreshHandler.obtainMessage(REFRESH);
			mRefreshHandler.removeCallbacksAndMessages(null);
			mRefreshHandler.sendMessageDelayed(msg, delay);
		}
	}

	private void doPauseResume() {
		try {
			if (mService != null) {
				if (mService.isPlaying()) {
					mService.pause();
				}
				else {
					mService.play();
				}

				// Called for its view updates only; the running loop keeps its own timing.
				refreshNow();
				setPauseButtonImage();
			}
		} catch (RemoteException ex) {}
	}

	/**
	 * Priority: the library tutorial, then the search tutorial, then the content fragment's own
	 * view. Nothing is built unless help was requested or the stored setting allows the tutorial
	 * for this name.
	 */
	public void buildCurrentTutorialView(String fragmentName) {

			LayoutInflater inflater = LayoutInflater.from(this);
			tutorialView = null;

			if (isHelp || UserUtils.shouldShowTutorial(fragmentName)) {
				if (mMyLibraryOpened) {
					tutorialView = inflater.inflate(R.layout.tutorial_ml_phone, null);
				}
				else if (isSearchMode) {
					tutorialView = inflater.inflate(R.layout.tutorial_search_phone, null);
				}
				else if (mContent instanceof ITutorial) {
					tutorialView = ((ITutorial) mContent).getCurrentTutorialView();
				}
			}

	}

	@Override
	public void showPlayer() {
		LogUtils.LOGW(LOGCAT_TAG, "[SHOW PLAYER]");

		// The player starts a full maximized height below its place and slides up. The animator
		// starts by itself on the next frame.
		int height = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.player_maximized_height_phone);
		mPlayer.setTranslationY(height);
		mPlayer.animate().translationYBy(-height);
		mPlayer.setVisibility(View.VISIBLE);
		// Must follow setVisibility, because queueNextRefresh posts only while the player is
		// visible.
		queueNextRefresh(refreshNow());

		mPlayer.bringToFront();

		float playerMinHeight = getResources().getDimension(R.dimen.player_minimized_height_phone);

		if (mMyLibraryVisible) {
			// Each call raises the library's closed coordinate by the minimized player height;
			// mPlayerCloseListener adds it back.
			mMyLibraryClosedCoord -= playerMinHeight;
			if (!mMyLibraryOpened) {
				mMyLibraryLayout.animate().translationYBy(-playerMinHeight);
			}
		}
	}

	/**
	 * Adds an offline toast when a download starts and logs progress percentages.
	 */
	private class CurrentDownloadReceiver extends DownloadReceiver {

		@Override
		public void onStart(String itemId) {
			super.onStart(itemId);
			if (!Utils.isOnline()) {
				Toast.makeText(MainActivityPhone.this, MainActivityPhone.this.getResources().getString(R.string.please_connect), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onProgress(String itemId, int percent) {
			LogUtils.LOGE(LOGCAT_TAG, "[PROGRESS]: " + percent);
		}

		@Override
		public void onFinish(String itemId, int status) {
			super.onFinish(itemId, status);
		}
	}

	/**
	 * After the sign-in that a share asked for (SocialActivity), the popup's share text goes out.
	 */
	@Override
	protected void onActivityResult(final int req, final int res, final Intent intent) {
		// Both network calls run on a new thread, and the request code picks which social helper
		// handles them. The share text is read before the thread starts.
		super.onActivityResult(req, res, intent);
		if (res == RESULT_OK && mPopupHandler != null) {
			final String shareText = mPopupHandler.getShareText();
			new Thread() {
				@Override
				public void run() {
					try {
						SocialHelper.getInst(MainActivityPhone.this).getUtil(req).verifyAuth(intent.getStringExtra("token"));
						SocialHelper.getInst(MainActivityPhone.this).getUtil(req).share(shareText);
					} catch (Exception e) {
						Log.e(LOGCAT_TAG, "Exception", e);
					}
				}
			}.start();
		}
	}

	@Override
	public ISimplePlaybackService getService() {
		return mService;
	}

	@Override
	public void setPodcastSelected(boolean isPodcastSelected) {
		this.isPodcastSelected = isPodcastSelected;
	}

	@Override
	public View getPlayer() {
		return mPlayer;
	}

	/**
	 * Keeps the volume bar in sync with the music stream volume.
	 */
	private class VolumeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mVolume != null) {
				mVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
	}

	/**
	 * Lists the root of the assets and copies each file whose name contains "eng" into a
	 * tesseract/tessdata folder on external storage, creating the folder when it is missing. Files
	 * already there are skipped. Any exception is logged and ends the remaining copies.
	 */
	void copyAssetsToSdCard() {
		AssetManager assetManager = getAssets();
		try {

			String[] files = assetManager.list("");

			File folderOut = new File(Environment.getExternalStorageDirectory() + "/tesseract/tessdata/");
			if (!folderOut.exists()) {
				folderOut.mkdirs();
			}

			for (String filename : files) {
				if (filename.contains("eng")) {
					LogUtils.LOGE(LOGCAT_TAG, "copying: " + filename);
					File nextOut = new File(Environment.getExternalStorageDirectory() + "/tesseract/tessdata/" + filename);
					if (!nextOut.exists()) {
						InputStream in = assetManager.open(filename);
						OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/tesseract/tessdata/" + filename);
						copyFile(in, out);
						in.close();
						out.flush();
						out.close();
					}
				}
			}
		} catch (Exception e) {
			LogUtils.LOGE("copyAssetsToSdCard", "Copy error", e);
		}
	}

	/**
	 * Copies in 2048-byte chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[2048];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Registered in onResume and removed in onPause.
	 */
	private void registerVolumeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(mVolumeReceiver, filter);
	}
}
