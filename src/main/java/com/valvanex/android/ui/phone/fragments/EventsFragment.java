/*
 * Shows upcoming events on a map tab and a grid-list tab, narrowed by five event-type toggle
 * buttons and by the area the map currently shows. On attach it registers a content observer on
 * the events URI and asks SyncServiceHelper for events. Any change under that URI, a toggle click
 * or a map move restarts the single cursor loader. onLoadFinished cuts the rows down to the stored
 * map centre and radius, then feeds that one filtered cursor to both the list page and the map
 * markers. Tapping a marker or a list row slides up a popup built from the event's database
 * record, which close, back or a filter change slides away.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.MapsInitializer;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryEvents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.BackButtonListener;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.MapHelper;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.me.JSONObject;

public class EventsFragment extends PhoneBaseFragment  implements LoaderManager.LoaderCallbacks<Cursor>, CustomMapFragment.LocationUpdatedCallback,
																	BackButtonListener, ITutorial { 
	
	/**
	 * Id of the only loader: onCreateLoader throws for any other id and onLoadFinished ignores
	 * other ids.
	 */
	private final int LOADER_CONTENT = 0;
	
	private static final int EVENTS_TITLE_INDEX = 8;
	 
	//Fragments
	private CustomMapFragment mMapFragment;
	/**
	 * Both page fields are set only through EventsPagerAdapter, so they stay null until the pager
	 * creates or restores its pages, yet onLoadFinished dereferences both.
	 */
	private EventsListFragment mListFragment;
	
	//Widgets
	private ViewPager mContentPager;
	private PagerSlidingTabStrip mTabs;

	//Map Helpers
	private double mLatitude = 37.793661;
    /**
     * This centre and mMapVisibleRadius below are used to filter loaded rows until the map first
     * reports a location through onLocationChanged, which replaces all three.
     */
    private double mLongitude = -122.396883;
    private double mMapVisibleRadius = 80.0d;
	
	//Filter buttons
	private ToggleButton mFilterConferenceTB;
	/**
	 * Only the checked states of these five toggles decide which event_type values
	 * buildFilterString puts into the loader query.
	 */
	private ToggleButton mFilterRoundtableTB;
	private ToggleButton mFilterSeminarTB;
	private ToggleButton mFilterSpeakingEngagementTB;
	private ToggleButton mFilterWebinarTB;
	
	//Advanced Search Containter
	private View mAdvancedSearchContainer;
	private View mAdvancedSearchOptions;
	private ImageView mAdvancedSearchArrowIV;
	
	/**
	 * The popup is never set GONE again once shown; it is hidden by translating it down by its own
	 * height, so translationY of 0 is what marks it as open in onBackPressed.
	 */
	private View mPopup;
	
	/**
	 * Uses the default locale; mDateToFormat is one reused Date that showPopup resets before each
	 * format instead of allocating a new one.
	 */
	private SimpleDateFormat mDateFormatter = new SimpleDateFormat("EEE, MMM dd, yyyy");//hardcoded, there is no internationalization
	private Date mDateToFormat = new Date();

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events_phone, null);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//Initialize google maps
		MapsInitializer.initialize(getActivity());
		
		//Advanced Search Container
		mAdvancedSearchArrowIV = (ImageView) view.findViewById(R.id.fep_advanced_search_iv);
		mAdvancedSearchOptions = view.findViewById(R.id.fep_advanced_search_options);
		mAdvancedSearchContainer = view.findViewById(R.id.fep_advanced_search_container);		
		mAdvancedSearchContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each click flips the options between GONE and VISIBLE and swaps the arrow image
				// to match.
				if (mAdvancedSearchOptions.getVisibility() == View.GONE) {
					mAdvancedSearchOptions.setVisibility(View.VISIBLE);
					mAdvancedSearchArrowIV.setImageResource(R.drawable.ap_as_arrow_open);
				} else {
					mAdvancedSearchOptions.setVisibility(View.GONE);
					mAdvancedSearchArrowIV.setImageResource(R.drawable.ap_as_arrow);
				}				
			}
		});
		
		// View
 		mContentPager = (ViewPager) view.findViewById(R.id.fep_pager);
 		// Pages live in the child fragment manager, which is what lets EventsListFragment reach
 		// this fragment through getParentFragment.
 		mContentPager.setAdapter(new EventsPagerAdapter(getChildFragmentManager()));
 		mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.fep_tabs);
 		mTabs.setViewPager(mContentPager);
 		UIUtils.configureTabStrip(mTabs, R.dimen.ml_tabs_padding);
 		
 		//Filter buttons
 		FilterButtonListener filterButtonListener = new FilterButtonListener();
 		// All five toggles share one listener, which restyles the clicked button and reloads.
 		mFilterConferenceTB = (ToggleButton) view.findViewById(R.id.fep_filter_conference_tb);
 		mFilterRoundtableTB = (ToggleButton) view.findViewById(R.id.fep_filter_roundtable_tb);
 		mFilterSeminarTB = (ToggleButton) view.findViewById(R.id.fep_filter_seminar_tb);
 		mFilterSpeakingEngagementTB = (ToggleButton) view.findViewById(R.id.fep_filter_speaking_engagement_tb);
 		mFilterWebinarTB = (ToggleButton) view.findViewById(R.id.fep_filter_webinar_tb);
 		mFilterConferenceTB.setOnClickListener(filterButtonListener);
 		mFilterRoundtableTB.setOnClickListener(filterButtonListener);
 		mFilterSeminarTB.setOnClickListener(filterButtonListener);
 		mFilterSpeakingEngagementTB.setOnClickListener(filterButtonListener);
 		mFilterWebinarTB.setOnClickListener(filterButtonListener);
		
 		//Pop up for events
 		mPopup = view.findViewById(R.id.pep_container);
		
		((MyLibraryManager) getActivity()).myLibrarySetVisible(false);
		((MenuOptionsManager) getActivity()).setGridListMenuOptionsVisibility(false);
		// Title comes from the shared menu category list at EVENTS_TITLE_INDEX.
		setSimpleTitle(Constants.MENU_CATEGORIES[EVENTS_TITLE_INDEX]);		
		
		
		//Android Tutorials
		// The phone tutorial is shown one second after the view is created.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Utils.showPhoneTutorial((MainActivityPhone) getActivity(), EventsFragment.this.getClass().getSimpleName());
			}
		}, 1000);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// notifyForDescendants is true, so a change to any URI under the events URI restarts the
		// loader; the first sync request passes null coordinates and a 0.0 radius rather than a
		// map area.
		activity.getContentResolver().registerContentObserver(ValvanexContract.Events.CONTENT_URI, true, mObserver);
		//Request remote update
		SyncServiceHelper.tryGetEvents(null, null, 0.0);
	}
		
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach so the observer stops restarting the loader once
		// the fragment is detached.
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public Loader onCreateLoader(int loaderId, Bundle bundle) {
        switch (loaderId) {
            // Requires the toggle fields set in onViewCreated. With Conference and Webinar checked
            // the selection is "event_type IN ('','Conference','Webinar') AND event_date >= ?",
            // the argument is the current time in seconds, and rows come back by event_date
            // descending.
            case LOADER_CONTENT:
                // Returns a new CursorLoader for query type.
                return new CursorLoader(getActivity(), ValvanexContract.Events.CONTENT_URI,
                		QueryEvents.PROJECTION, "event_type IN " + buildFilterString()
        						+ " AND event_date >= ?", 
        		      		  	new String[] {"" + System.currentTimeMillis()/1000}, "events.event_date DESC");
            default:
                // Any id other than LOADER_CONTENT is rejected with an exception.
                throw new InvalidParameterException("Loader id does not exist");
        }

	}

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_CONTENT:
            	// A null cursor leaves both the list and the map markers unchanged.
            	if (data != null) {
	            	//Filteri markers by location(make sure that rest of the markers are not displayed)
	            	//without reloading entire data from the database
	            	Cursor filteredData = MapHelper.filterSourceByLocation(data, mLatitude, mLongitude, mMapVisibleRadius);
	            	
	            	//Refresh list            	
	            	mListFragment.changeCursor(filteredData);
	            	
	            	//Refresh map markers            	
	            	mMapFragment.updateMarkersOnMap(MapHelper.createEventsMarkerInfo(filteredData));
	            	
	            	// Checks the unfiltered cursor, so the tutorial can show even when the
	            	// location filter left no rows.
	            	if (data.getCount() != 0) {
						Utils.showTutorial(getActivity(), EventsFragment.class.getSimpleName());
					}
				}
            	break;
            default:
                // Other loader ids are ignored.
                break;
        }
        
    }

	/**
	 * Nothing is released here, so the list adapter keeps the last cursor it was given.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		
	}
    
	/**
	 * Method that builds a filter string for event types based on the selected checkboxes
	 * @return SQLite string for filtering events by type
	 */
	public String buildFilterString(){
		StringBuilder sb = new StringBuilder();
		// The leading empty string keeps the IN list valid SQL when no toggle is checked; "('')"
		// then matches only events whose type is empty. With only Seminar checked the result is
		// "('','Seminar')".
		sb.append("(''");
			if (mFilterConferenceTB.isChecked()) {
				sb.append(",'Conference'");
			}
			if (mFilterRoundtableTB.isChecked()) {
				sb.append(",'Roundtable'");
			}
			if (mFilterSeminarTB.isChecked()) {
				sb.append(",'Seminar'");
			}
			if (mFilterSpeakingEngagementTB.isChecked()) {
				sb.append(",'Speaking Engagement'");
			}
			if (mFilterWebinarTB.isChecked()) {
				sb.append(",'Webinar'");
			}
			
		sb.append(")");
		return sb.toString();
	}
	
	/*
	 * *****Map listener**********
	 */

	@Override
	public void onLocationChanged(double latitude, double longitude,
			double visibleRadius) {
		// Stores the new centre and radius so the next onLoadFinished filters by them, then asks
		// the sync service for events around this point.
		mLatitude = latitude;
        mLongitude = longitude;
        mMapVisibleRadius = visibleRadius;
        
      //Request update
		SyncServiceHelper.tryGetEvents(Double.toString(latitude), 
									Double.toString(longitude), 
									visibleRadius);
		// Restarting re-runs the database query so rows already stored are refiltered for the new
		// area without waiting for the sync.
		getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
		
	}
	
	/**
	 * The marker id is used directly as an event id for the popup lookup.
	 */
	@Override
	public void onMarkerClicked(String markerId) {
		//Load and display data
		showPopup(markerId);
		
	}
	
	//Handle popup
	private void showPopup(String eventId) {
		// A null id does nothing, leaving the popup as it was.
		if (eventId != null) {
			// Final so the register click handler below can read the registration URL when it is
			// clicked.
			final JSONObject event = DatabaseHelper.getInstance().getEventById(eventId);
			
			//Popup widgets
			TextView eventTitleTV = (TextView) mPopup.findViewById(R.id.pep_event_title);
			TextView eventDateTV = (TextView) mPopup.findViewById(R.id.pep_event_date);
			TextView eventTimeTV = (TextView) mPopup.findViewById(R.id.pep_event_time);
			TextView eventTypeTV = (TextView) mPopup.findViewById(R.id.pep_event_type);
			TextView eventLocationTV = (TextView) mPopup.findViewById(R.id.pep_event_location);
			TextView eventOverviewTV = (TextView) mPopup.findViewById(R.id.pep_event_overview);
			View eventRegister = mPopup.findViewById(R.id.pep_register_container);
			ImageButton eventCloseIB = (ImageButton) mPopup.findViewById(R.id.pep_event_close_ib); 
			
			//Display data
			mDateToFormat.setTime(event.getLong("event_date")*1000);
			eventTitleTV.setText(event.getString("event_title"));
			eventDateTV.setText("Date: " + mDateFormatter.format(mDateToFormat));
			eventTimeTV.setText("Time: " + event.getString("event_time"));
			eventTypeTV.setText("Type: " + event.getString("event_type"));
			eventLocationTV.setText("Location: " + event.getString("event_location"));
			
			String overview = event.getString("event_overview");
			// The overview block is shown only for a non-null, non-empty overview, prefixed by an
			// "Overview" line.
			if (overview != null && overview.length() > 0) {
				eventOverviewTV.setText("Overview" + "\n" + overview);
				eventOverviewTV.setVisibility(View.VISIBLE);
			} else {
				eventOverviewTV.setVisibility(View.GONE);
			}
			
			String eventURL = event.getString("event_registration_url");
			// The register button is shown only when a non-empty registration URL exists; the
			// click opens it with an ACTION_VIEW intent.
			if (eventURL != null && eventURL.length() > 0) {
				eventRegister.setVisibility(View.VISIBLE);
				eventRegister.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.getString("event_registration_url"))));						
					}
				});
			} else {
				eventRegister.setVisibility(View.GONE);
			}
			
			//Set up close button
			eventCloseIB.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closePopup();
				}
			});
			
			// The popup is moved down by its own height and then animated back to 0 so it slides
			// up; if it has not been laid out yet its height is 0 and it simply appears.
			mPopup.setVisibility(View.VISIBLE);
			mPopup.setTranslationY(mPopup.getHeight());
			mPopup.animate().translationY(0);
		}
	}
	
	private void closePopup() {
		if (mPopup != null) {
			// Only the translation changes; visibility stays VISIBLE, so the popup is off-screen
			// rather than gone.
			mPopup.animate().translationY(mPopup.getHeight());	
		}
	}
	
	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		// Back is reported as handled only when the popup is fully open and gets closed; while it
		// is mid-animation the translation is not 0 and this returns false.
		if (mPopup.getTranslationY() == 0) {
			closePopup();
			handled = true;
		}
		return handled;
	}
	
	/*
	 * *********Inner class bysiness********
	 */
	
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		
		// The Handler is made when the field initialises, so onChange runs on the looper of the
		// thread that constructed the fragment.
		@Override
        public void onChange(boolean selfChange) {
			// After detach getActivity() is null and the change is ignored.
			if (getActivity() != null) {
				getLoaderManager().restartLoader(LOADER_CONTENT, null, EventsFragment.this);
			}
        }
    };
    
	/*
	 * **************************
	 * *******Inner classes******
	 * **************************
	 */
	
	class EventsPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Page positions: map first, list second, matching getCount of 2.
		 */
		private final int TAB_MAP = 0;
		private final int TAB_LIST = 1;

		public EventsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment is created once and then returned from its field; positions other
			// than 0 and 1 return null.
			Fragment fragment = null;
		     switch(position){
		        case TAB_MAP:
		               // Use CustomMapFragment to show the map.
		        	if (mMapFragment == null) {
		        		// The map reports location changes and marker clicks back to this
		        		// fragment, and does not follow a marker when it is clicked.
		        		mMapFragment = new CustomMapFragment();
		        		mMapFragment.updateLocationCallbackReceiver(EventsFragment.this);	
		        		mMapFragment.setFollowMarkerOnClick(false);
		        	}
		            fragment = mMapFragment;
		            break;
		        case TAB_LIST:
		        	if (mListFragment == null) {
		        		//use custom list fragment to display list of events
		        		mListFragment = new EventsListFragment();
		        	}
		        	fragment = mListFragment;
		            break;
		    }
		    return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages restored from saved state skip getItem, so the fields take the pages shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Any position other than the map is cast to EventsListFragment, which holds with only
			// two pages.
			if (position == TAB_MAP) {
				mMapFragment = (CustomMapFragment) fragment;
				mMapFragment.updateLocationCallbackReceiver(EventsFragment.this);
			} else {
				mListFragment = (EventsListFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Two pages: map and list.
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
		   String title;
		   switch(position){
		       case TAB_MAP: title = "Map";
		       break;
		       case TAB_LIST: title = "List";
		       break;
		       // Positions outside the two pages get the title "Error".
		       default: title = "Error";    
		   }
		   return title;
		}
	}
	
	/**
	 * Item clicks cast getParentFragment() to EventsFragment, so this fragment has to be a child
	 * page of EventsFragment.
	 */
	public static class EventsListFragment extends Fragment {
		private GridView mGrid;
		private EventListAdapter mContentAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.simple_grid, null);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The adapter starts without a cursor; rows appear only once changeCursor hands it
			// one.
			mContentAdapter = new EventListAdapter(Utils.getContext());
			
			mGrid = (GridView) view.findViewById(R.id.gridview);
			mGrid.setAdapter(mContentAdapter);
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					((EventsFragment) getParentFragment()).showPopup((String) mContentAdapter.getItem(position));
				}
			});
		}
		
		/**
		 * Must run after onViewCreated, since the adapter is created there;
		 * CursorAdapter.changeCursor also closes the cursor it replaces.
		 */
		public void changeCursor(Cursor cursor) {
			mContentAdapter.changeCursor(cursor);
		}
		
		class EventListAdapter extends CursorAdapter {
			private LayoutInflater mInflater;
			private SimpleDateFormat mDateFormatter;
			private Date mDateToFormat;
			
			public EventListAdapter(Context context) {
				super(context, null, 0);
				mInflater = LayoutInflater.from(context);	
				mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
				mDateToFormat = new Date();
			}
			
			@Override
			public Object getItem(int position) {
				Object result = null;
				// Returns the string in column 1, which the click handler passes to showPopup as
				// the event id; null when there is no cursor.
				if (getCursor() != null) {
					getCursor().moveToPosition(position);
					//event id column
					result = getCursor().getString(1);
				}
				return result;
			}
			
			@Override
			public long getItemId(int position) {
				// Every row reports id 0, so the click handler relies on position rather than the
				// id argument.
				return 0;
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				// The ViewHolder is built once per row view so bindView can refill recycled views
				// without looking up children again.
				View view = mInflater.inflate(R.layout.item_list_events_phone, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) view.findViewById(R.id.ilep_event_title);
				viewHolder.date = (TextView) view.findViewById(R.id.ilep_event_date);
				viewHolder.type = (TextView) view.findViewById(R.id.ilep_event_type);
				viewHolder.location = (TextView) view.findViewById(R.id.ilep_event_location);
				viewHolder.container = view.findViewById(R.id.ilep_event_container);				
				view.setTag(viewHolder);
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				
				// Column 9 holds the date in seconds and is scaled to milliseconds before
				// formatting as MM/dd/yyyy.
				mDateToFormat.setTime(cursor.getLong(9)*1000);
				
				//Display data
				viewHolder.title.setText(cursor.getString(4));
				viewHolder.date.setText("Date: " + mDateFormatter.format(mDateToFormat));
				viewHolder.type.setText("Type: " + cursor.getString(8));
				viewHolder.location.setText("Location: " + cursor.getString(3));
				// Rows alternate backgrounds by cursor position: rows 0 and 2 get the normal
				// drawable, rows 1 and 3 the alternative one.
				viewHolder.container.setBackgroundResource(((cursor.getPosition() % 2 == 0) ? R.drawable.item_list_phone_events_normal :
					R.drawable.item_list_phone_events_alternative));
			}
			
			class ViewHolder {
				TextView title;
				TextView date;
				TextView type;
				TextView location;
				View container;
				
			}
		}
	}
	
	@Override
	public View getCurrentTutorialView() {
		// A new tutorial view is inflated on each call.
		return LayoutInflater.from(getActivity()).inflate(R.layout.tutorial_events_phone, null);
	}

	@Override
	public int getType() {
		return 0;
	}
	
	class FilterButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ToggleButton toggleButton = (ToggleButton) v;
			// ToggleButton has already flipped its state when the listener runs, so isChecked is
			// the new state: checked adds the select icon and the "on" left padding, unchecked
			// removes it and uses the "off" padding.
			if (toggleButton.isChecked()) {
				toggleButton.setCompoundDrawablesWithIntrinsicBounds(Utils.getContext().getResources().getDrawable(R.drawable.ap_select), null, null, null);
				toggleButton.setPadding(Math.round(Utils.getContext().getResources().getDimension(R.dimen.events_filter_on_padding)) , 0, 0, 0);
			} else {
				toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				toggleButton.setPadding(Math.round(Utils.getContext().getResources().getDimension(R.dimen.events_filter_off_padding)) , 0, 0, 0);
			}			
			// The open popup may show an event that the new filter drops, so it is closed before
			// the loader restarts and buildFilterString reads the new states.
			closePopup();
			getLoaderManager().restartLoader(LOADER_CONTENT, null, EventsFragment.this);
		}
		
	}

}
