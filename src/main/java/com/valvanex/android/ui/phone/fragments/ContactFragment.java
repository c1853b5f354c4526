package com.valvanex.android.ui.phone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryOffices;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.common.adapters.ContactAdapter;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Displays App's Offices. In this fragment, The custom map fragment is
 * displayed and behaves as the main content of the layout. The map will display
 * a marker over the offices' location, whenever the user taps on a marker,
 * it's info's bar will show the offices data. This Fragment will also inflate a
 * list fragment and will show the banner info when the user clicks on any
 * element of it.
 * 
 */
public class ContactFragment extends PhoneBaseFragment implements CustomMapFragment.LocationUpdatedCallback,
		LoaderManager.LoaderCallbacks<Cursor>, ISearchable, ITutorial {

	private static final int LOADER_CONTENT = 0;

	private CustomMapFragment mMapFragment;
	private ListFragment mListFragment;

	/**
	 * This view will have a translucent-black background whenever the user
	 * touches the offices details bar. While the view is shown, it won't be
	 * possible to tap on the map. Tapping on the dimmed layout will collapse
	 * the details view again.
	 */
	private View mDimmedLayout;

	/**
	 * This view will show the specific office's details.
	 */
	private View mOfficeDetails;
	/**
	 * The Office name.
	 */
	private TextView mOfficeTitle;
	/**
	 * The Office detailed contact information.
	 */
	private TextView mOfficeDescription;

	/**
	 * The image button that opens office's web site.
	 */
	private ImageButton mOfficeWebButton;
	/**
	 * Image button that opens mail editor and enters receiver's address as the
	 * office's email.
	 */
	private ImageButton mOfficeEmailButton;

	/**
	 * List view for storing and displaying list's information, only when list
	 * mode is activated.
	 */
	private ListView mContentList;

	/**
	 * Adapter for displaying the cursor after a database query.
	 */
	private ContactAdapter mContentAdapter;

	/**
	 * Index for the String value for the Contact. Used to set a title on the
	 * dropdown box on phone version.
	 */
	private static final int CONTACT_TITLE_INDEX = 8;

	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// A change can arrive after the fragment has left its activity, when
			// getLoaderManager() is not usable.
			if (getActivity() != null) {
				// Forcing a reload makes onLoadFinished rebuild the markers and the list adapter from
				// fresh data.
				Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_CONTENT);
				if (loader != null) {
					loader.forceLoad();
				}
			}
		}
	};

	/**
	 * Clicking on the Office's web site image button or email button will
	 * trigger this listener in order to start intents to open web browser or
	 * send an email.
	 */
	private View.OnClickListener mOpenIntentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tagObject = v.getTag();
			String tag = tagObject != null ? tagObject.toString() : null;

			// Tags shorter than five characters, or unset, are ignored; the web button keeps no
			// tag when the office has no website.
			if (tag != null && tag.length() >= 5) {
				// Any tag with an "@" is treated as an email address before the web-address checks
				// run.
				if (tag.contains("@")) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					Uri data = Uri.parse("mailto:" + tag);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, tag);
					emailIntent.setData(data);
					startActivity(emailIntent);
				} else if (tag.startsWith("http") || tag.startsWith("www")) {
					if (tag.startsWith("www")) {
						tag = "http://" + tag;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(tag));
					startActivity(browserIntent);
				}
			}
		}
	};

	/**
	 * The list fragment has a OnItemClickListener for tapping on an item in the
	 * list view. This listener will update the Offices details. The list item's
	 * description will be displayed on the list item bar and the map will
	 * update it's view based on that id.
	 */
	private AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			/* Receiving the view's cursor, getting item at position. */
			updateBannerInfo((String) mContentAdapter.getItem(position));
		}
	};

	/**
	 * Will toggle between view's visibility, the office details view and the
	 * dimmed background will be hidden or shown.
	 */
	private View.OnClickListener detailsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switch the visibility of the office details view and the dimmed
			// background.
			boolean visible = (mOfficeDetails.getVisibility() == View.VISIBLE) ? false : true;
			int visibility = (visible) ? View.VISIBLE : View.GONE;

			mOfficeDetails.setVisibility(visibility);
			// Change the arrowhead image based on section's visibility.
			mOfficeTitle.setCompoundDrawablesWithIntrinsicBounds(visible ? R.drawable.ac_arrow_opened
					: R.drawable.ac_arrow_closed, 0, 0, 0);
			mDimmedLayout.setVisibility(visibility);
		}
	};

	public ContactFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		return inflater.inflate(R.layout.fragment_contact_phone, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);

		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; after
		// recreation the map page at position 0 and the list page at position 1 are found by that
		// tag and reused.
		mListFragment = (ListFragment) getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + 1);

		if (mListFragment == null) {
			mListFragment = new ListFragment();
		}
		mMapFragment = (CustomMapFragment) getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + 0);
		if (mMapFragment == null) {
			// Create a new instance of Custom map fragment
			mMapFragment = new CustomMapFragment();
		}

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		// ViewPager raises any limit below 1 to 1, so both pages of this two-page pager stay
		// alive.
		pager.setOffscreenPageLimit(0);
		pager.setAdapter(new ContactPagerAdapter(getChildFragmentManager()));

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setViewPager(pager);

		// After Setting the view, we configure the tab strip.
		UIUtils.configureTabStrip(tabs, R.dimen.ml_tabs_padding);

		// Configuring views
		mOfficeDetails = view.findViewById(R.id.contact_details);
		mOfficeTitle = (TextView) view.findViewById(R.id.contact_title_tv);
		mOfficeDescription = (TextView) view.findViewById(R.id.contact_details_tv);
		mOfficeWebButton = (ImageButton) view.findViewById(R.id.contact_web);
		mOfficeEmailButton = (ImageButton) view.findViewById(R.id.contact_email);

		mOfficeWebButton.setOnClickListener(mOpenIntentClickListener);
		mOfficeEmailButton.setOnClickListener(mOpenIntentClickListener);
		view.findViewById(R.id.contact_banner_email_tv).setOnClickListener(mOpenIntentClickListener);

		mDimmedLayout = view.findViewById(R.id.layout_dimmed);
		// set listener to the dimmed layout
		mDimmedLayout.setOnClickListener(detailsClickListener);
		// set listener to the offices name so the details is visible or hidden
		mOfficeTitle.setOnClickListener(detailsClickListener);

		// restartLoader rather than initLoader makes every new view run a fresh query, so the list
		// and the markers bind to the views just made.
		getLoaderManager().restartLoader(LOADER_CONTENT, null, this);

		// Hide the library and grid/list menu options.
		((MyLibraryManager) getActivity()).myLibrarySetVisible(false);
		((MenuOptionsManager) getActivity()).setGridListMenuOptionsVisibility(false);

		// Set the title of this section
		setSimpleTitle(Constants.MENU_CATEGORIES[CONTACT_TITLE_INDEX]);

		// Display the tutorial after a small delay
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs one second later; getActivity() may be null by then if the fragment was
				// detached.
				Utils.showPhoneTutorial((MainActivityPhone) getActivity(),
						ContactFragment.this.getClass().getSimpleName());
			}
		}, 1000);
	}

	@Override
	public void onResume() {
		// Redraws the rows with the current cursor before the base class resumes.
		if (mContentAdapter != null) {
			mContentAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onLocationChanged(double latitude, double longitude, double radius) {
	}

	/**
	 * Will update the fragment's information with the office Id. In case the
	 * office is found in the database its information is retrieved and the UI
	 * is updated.
	 * 
	 * @param officeId
	 */
	private void updateBannerInfo(String officeId) {

		// Returns null for an unknown id, and then the banner keeps its last content.
		JSONObject content = DatabaseHelper.getInstance().getOfficeById(officeId);

		if (content != null) {
			// Only ONE office matches the id, we set the information based on
			// it.
			StringBuilder contentDescription = new StringBuilder();

			contentDescription.append(content.getString("office_street"));
			// A suite of one character or less is left out of the address.
			if (content.getString("office_suite").length() > 1) {
				contentDescription.append(", " + content.getString("office_suite"));
			}
			contentDescription.append(", \n" + content.getString("office_city") + ", "
					+ content.getString("office_state") + " " + content.getString("office_zip_code") + " "
					+ content.getString("office_country") + "\n");
			contentDescription.append("Phone: " + content.getString("office_phone") + "\n");
			contentDescription.append("Fax: " + content.getString("office_fax"));

			// Set the information to the view components.
			mOfficeTitle.setText(content.getString("office_name"));
			mOfficeDescription.setText(contentDescription.toString());

			// Made visible first so that an office with a website shows the button again after one
			// without.
			mOfficeWebButton.setVisibility(ImageButton.VISIBLE);

			String website = content.getString("office_website");
			if (website != null && !website.isEmpty()) {
				mOfficeWebButton.setTag(website);
			} else {
				mOfficeWebButton.setVisibility(ImageButton.INVISIBLE);
			}

			// The email tag is set even when empty; the click listener drops tags under five
			// characters.
			mOfficeEmailButton.setTag(content.getString("office_email"));

			// Select the office's marker on the map.
			mMapFragment.updateSelectedMarkerById(content.getString("id_office"));
		}
	}

	@Override
	public void onMarkerClicked(String officeId) {
		if (officeId != null) {
			// Update banner from DB
			mContentList.clearChoices();
			updateBannerInfo(officeId);
			Cursor cursor = mContentAdapter.getCursor();
			if (cursor != null && cursor.moveToFirst()) {
				// Counts rows until column 1 equals the id; with no match the loop ends on the
				// last row and that row is checked.
				int position = -1;
				do {
					position += 1;
					if (cursor.getString(1).equals(officeId)) {
						break;
					}
				} while (cursor.moveToNext());
				mContentList.setItemChecked(position, true);
			}
		}
	}

	/**
	 * Will use the cursor with the offices information to create the JSON
	 * objects that will be added to the map fragment as markers.
	 * 
	 * @param cursor
	 */
	private void createMarkerInfoAndAddToMap(Cursor cursor) {
		JSONArray values = new JSONArray();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Iterate over cursor elements
				JSONObject myOffice = new JSONObject();
				// Columns 15, 16 and 1 are latitude, longitude and office id in
				// QueryOffices.PROJECTION order.
				myOffice.put("latitude", cursor.getDouble(15));
				myOffice.put("longitude", cursor.getDouble(16));
				myOffice.put("id", cursor.getString(1));
				values.put(myOffice);
			} while (cursor.moveToNext());
		}

		// Always called, so an empty or null cursor passes an empty array to the map.
		mMapFragment.updateMarkersOnMap(values);
	}

	/*
	 * CursorLoader Callbacks We will create, receive, and destroy the
	 * CursorLoader based on the loader id. The Loader id will be
	 * LOADER_CONTENT.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_CONTENT:
			loader = new CursorLoader(getActivity(), ValvanexContract.Offices.CONTENT_URI, QueryOffices.PROJECTION,
					null, null, "office_country ASC, office_city ASC");
			break;
		default:
			throw new InvalidParameterException("Loader id does not exist");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_CONTENT:

			// Skips the result until the list page has a view, since getListView() needs one; the
			// observer's reload binds it later.
			if (data != null && mListFragment.getView() != null) {
				// Add The Offices to the map
				createMarkerInfoAndAddToMap(data);

				// Configure the map's callbacks and marker behaviour
				mMapFragment.updateLocationCallbackReceiver(this);
				mMapFragment.setFollowMarkerOnClick(true);

				// Set the ListFragment arrangements
				mContentList = mListFragment.getListView();
				mContentList.setOnItemClickListener(mListClickListener);
				mContentList.setBackgroundColor(Color.WHITE);
				mContentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				LogUtils.LOGI("ContactFragment", "Loaded " + data.getCount() + " content items");

				// A new adapter is built on each load; the old cursor is closed by the loader when
				// it is replaced.
				mContentAdapter = new ContactAdapter(getActivity(), data, false, ContactAdapter.TYPE_PHONE);
				mListFragment.setListAdapter(mContentAdapter);
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * A simple adapter which instantiates the right fragment based on position.
	 */
	class ContactPagerAdapter extends FragmentPagerAdapter {

		public ContactPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			switch (position) {
			case 0:
				fragment = mMapFragment;
				break;
			case 1:
				// Each call makes a new ListFragment and replaces the field, so onLoadFinished
				// binds to the page the pager shows.
				fragment = mListFragment = new ListFragment();
				break;
			default:
				fragment = mMapFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2; // two tabs: map and list
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence title = "";
			switch (position) {
			case 0:
				title = "Map";
				break;
			case 1:
				title = "List";
				break;
			default:
				title = "Map";
				break;
			}
			return title;
		}

		@Override
		public int getItemPosition(Object object) {
			// return POSITION_NONE in order to refresh data displayed inside
			// fragments when change pages or on notifyDataSetChanges
			return POSITION_NONE;
		}
	}

	/*
	 * ContentObserver will detect any change in the data set and will execute a
	 * new query.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered with descendants, so changes to any row URI under the offices URI also cause
		// a reload.
		activity.getContentResolver().registerContentObserver(ValvanexContract.Offices.CONTENT_URI, true, mObserver);
		// Asks for an office sync; new rows reach the screen through the observer.
		SyncServiceHelper.tryGetOffices(null, null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// getActivity() is still set here because super.onDetach() does not clear it.
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onSearch(String querySearch) {
	}

	@Override
	public boolean cancelSearch() {
		return false;
	}

	@Override
	public View getCurrentTutorialView() {
		return LayoutInflater.from(getActivity()).inflate(R.layout.tutorial_contact_phone, null);
	}

	@Override
	public int getType() {
		return 0;
	}
}
