/*
 * Shows upcoming events as a sortable, filterable list beside a map, and opens a sliding detail
 * popup for the chosen event. One cursor loader builds its query from the checked type toggles,
 * the selected year, the current time and the chosen sort column. Each finished load is then cut
 * down to the map's visible area, and the result feeds both the list adapter and the map markers.
 * Toggles, column headers, the year spinner, map movement and content-provider changes each
 * restart that loader. A list row tap and a map marker tap both lead to the same popup.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapsInitializer;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryEvents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.tablet.BrowserActivity;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.MapHelper;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Receives map movement and marker taps from the embedded map fragment through
 * LocationUpdatedCallback, and supplies its own tutorial overlay through ITutorial.
 */
public class EventsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CustomMapFragment.LocationUpdatedCallback, ITutorial {

  private static final String TAG = LogUtils.makeLogTag(LibraryFragment.class);

  /**
   * The only loader id that onCreateLoader accepts; any other id throws.
   */
  private static final int LOADER_CONTENT = 0;

    private ListView mContentList;

    private EventsAdapter mContentAdapter;
    private SimpleDateFormat mDateFormatter;

    private ToggleButton mConferenceButton;
    private ToggleButton mRoundtableButton;
    private ToggleButton mSeminarButton;
    private ToggleButton mSpeakingButton;
    private ToggleButton mWebinarButton;
    private RelativeLayout mDateColumn;
    private RelativeLayout mTypeColumn;
    private RelativeLayout mTitleColumn;
    private RelativeLayout mLocationColumn;
    private ImageView mDateColumnImageView;
    private ImageView mTypeColumnImageView;
    private ImageView mTitleColumnImageView;
    private ImageView mLocationColumnImageView;

    /**
     * Detail panel that showPopup fills and slides in, and that closePopup slides back out below
     * its own height.
     */
    private View mPopup;

    /**
     * ORDER BY clause passed to the loader; updateSortColumn replaces it whenever a column header
     * is tapped.
     */
    private String mSortString;

    private CustomMapFragment mMapFragment;

    private TextView mNoContent;
    private Spinner mSelectYearSpinner;

    /**
     * An empty string means no year restriction; otherwise it holds the spinner's text and is
     * bound to the "Year = ?" argument.
     */
    private String mFilterYear = "";
    /**
     * Map center and radius used for the location filter until the first onLocationChanged
     * callback replaces them.
     */
    private double mLatitude = 37.793661;
    private double mLongitude = -122.396883;
    private double mMapVisibleRadius = 80.0;

    public EventsFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the map fragment out of the fragment manager along with the view; onDetach repeats
        // the same removal.
        removeMapFragment();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        // The adapter starts with no cursor; rows appear only after the first onLoadFinished hands
        // it one.
        mContentAdapter = new EventsAdapter(getActivity());

        // Maps services are initialised before the map fragment is looked up and configured
        // further down.
        MapsInitializer.initialize(this.getActivity());

        mContentList = (ListView) view.findViewById(R.id.content);
        mContentList.setAdapter(mContentAdapter);

        mPopup = view.findViewById(R.id.popup);

        // Matches the date column's sort, which updateSortColumn(mDateColumn) sets again at the
        // end of this method.
        mSortString = "events.event_date DESC";

        mConferenceButton = (ToggleButton) view.findViewById(R.id.events_conference_tb);
        mRoundtableButton = (ToggleButton) view.findViewById(R.id.events_roundtable_tb);
        mSeminarButton = (ToggleButton) view.findViewById(R.id.events_seminar_tb);
        mSpeakingButton = (ToggleButton) view.findViewById(R.id.events_speaking_tb);
        mWebinarButton = (ToggleButton) view.findViewById(R.id.events_webinar_tb);

        //Column buttons
        mDateColumn = (RelativeLayout) view.findViewById(R.id.events_column_date);
        mTypeColumn = (RelativeLayout) view.findViewById(R.id.events_column_type);
        mTitleColumn = (RelativeLayout) view.findViewById(R.id.events_column_title);
        mLocationColumn = (RelativeLayout) view.findViewById(R.id.events_column_location);

        ColumnSortListener columnListener = new ColumnSortListener();
        mDateColumn.setOnClickListener(columnListener);
        mTypeColumn.setOnClickListener(columnListener);
        mTitleColumn.setOnClickListener(columnListener);
        mLocationColumn.setOnClickListener(columnListener);

        mDateColumnImageView = (ImageView) view.findViewById(R.id.events_column_date_iv);
        mTypeColumnImageView = (ImageView) view.findViewById(R.id.events_column_type_iv);
        mTitleColumnImageView = (ImageView) view.findViewById(R.id.events_column_title_iv);
        mLocationColumnImageView = (ImageView) view.findViewById(R.id.events_column_location_iv);

        FilterButtonListener buttonListener = new FilterButtonListener();
        mConferenceButton.setOnClickListener(buttonListener);
        mRoundtableButton.setOnClickListener(buttonListener);
        mSeminarButton.setOnClickListener(buttonListener);
        mSpeakingButton.setOnClickListener(buttonListener);
        mWebinarButton.setOnClickListener(buttonListener);

        // The map fragment comes from the fragment manager rather than from this view, so it must
        // already exist when the view is created.
        mMapFragment = (CustomMapFragment) getFragmentManager().findFragmentById(R.id.events_map_fragment);
        // Registers this fragment to receive onLocationChanged and onMarkerClicked from the map.
        mMapFragment.updateLocationCallbackReceiver(this);
        mMapFragment.setFollowMarkerOnClick(false);

        mNoContent = ((TextView) view.findViewById(R.id.content_empty_view));
        mContentList.setEmptyView(mNoContent);

        mContentList.setOnItemClickListener(mContentItemClickListener);

        mSelectYearSpinner = (Spinner) view.findViewById(R.id.events_filter_events_year_s);

        // The spinner items are the event years held in the database; picking "All" clears the
        // year filter in mYearSelectedListener.
        mSelectYearSpinner.setAdapter(new SimpleSpinnerAdapter(Utils.getContext(),DatabaseHelper.getInstance().getEventsYearFilter(),R.layout.item_spinner_events_simple));
        mSelectYearSpinner.setOnItemSelectedListener(mYearSelectedListener);

        // Runs last because it starts the first load, and onCreateLoader reads the toggle buttons
        // bound above.
        updateSortColumn(mDateColumn);

    }

    /**
     * Swaps the toggle's text style to match its checked state, hides any open popup, then reloads
     * so buildFilterString sees the new state.
     */
    private void toggleFilterButton(ToggleButton button) {
        if (button.isChecked()) {
            button.setTextAppearance(getActivity(), R.style.LeftColumnFilterEnabled);
        } else {
            button.setTextAppearance(getActivity(), R.style.LeftColumnFilterDisabled);
        }
        closePopup();
        getLoaderManager().restartLoader(LOADER_CONTENT, null,  EventsFragment.this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The second argument is true, so changes to any URI below the events URI also reach
        // mObserver and trigger a reload.
        activity.getContentResolver().registerContentObserver(ValvanexContract.Events.CONTENT_URI, true, mObserver);
        // Starts an event sync with no coordinates and a zero radius; onLocationChanged later asks
        // for events around the map center.
        SyncServiceHelper.tryGetEvents(null, null, 0);

        LogUtils.LOGE(getTag(), "YEARS: " + Arrays.toString(DatabaseHelper.getInstance().getEventsYearFilter()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeMapFragment();
        // Pairs with the registration in onAttach, so the observer does not outlive this
        // fragment's attachment.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Any exception from the lookup or the commit, such as the one commit throws after the
     * activity has saved its state, is discarded so teardown goes on.
     */
    private void removeMapFragment() {
        try {
            CustomMapFragment mapFragment = (CustomMapFragment) getFragmentManager().findFragmentById(R.id.events_map_fragment);
            if(mapFragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch(Exception e) {

        }
    }

    /**
     * Hides all four sort arrows, then shows only the one for the tapped header and stores its
     * ORDER BY clause. A view that is none of the four headers leaves mSortString unchanged but
     * still reloads.
     */
    private void updateSortColumn(RelativeLayout columnHeader) {
        mDateColumnImageView.setVisibility(View.GONE);
        mTypeColumnImageView.setVisibility(View.GONE);
        mTitleColumnImageView.setVisibility(View.GONE);
        mLocationColumnImageView.setVisibility(View.GONE);

        if(columnHeader == mDateColumn) {
            mSortString = "events.event_date DESC";
            mDateColumnImageView.setVisibility(View.VISIBLE);
        } else if(columnHeader == mTypeColumn) {
            mSortString = "events.event_type ASC";
            mTypeColumnImageView.setVisibility(View.VISIBLE);
        } else if(columnHeader ==  mTitleColumn) {
            mSortString = "events.event_title ASC";
            mTitleColumnImageView.setVisibility(View.VISIBLE);
        } else if(columnHeader == mLocationColumn) {
            // Rows with the same location are ordered by address next.
            mSortString = "events.event_location ASC, event_address ASC";
            mLocationColumnImageView.setVisibility(View.VISIBLE);
        }

        // Reloading with the new clause re-sorts the list; the map markers are rebuilt from the
        // same filtered cursor.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    /**
     * Builds the events query. Only events whose event_date, in seconds, is at or after the
     * current time are loaded. At 5000 ms past the epoch the bound argument would be "5".
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
      switch (id) {
        case LOADER_CONTENT:
          final Loader<Cursor> contentLoader;

          // With a year selected, the year is bound as the first argument and the time as the
          // second, matching the two placeholders in that order.
          if (mFilterYear.length() > 0) {
            contentLoader = new CursorLoader(getActivity(),
                    ValvanexContract.Events.CONTENT_URI, QueryEvents.PROJECTION,
                    "event_type IN "+buildFilterString()+" AND Year = ? AND event_date >= ?", new String[]{mFilterYear, "" + System.currentTimeMillis()/1000}, mSortString);
          } else {
            contentLoader = new CursorLoader(getActivity(),
                    ValvanexContract.Events.CONTENT_URI, QueryEvents.PROJECTION,
                    "event_type IN "+buildFilterString()+" AND event_date >= ?", new String[]{"" + System.currentTimeMillis()/1000}, mSortString);
          }
          return contentLoader;
        default:
          // Only LOADER_CONTENT is supported; any other id is a programming error.
          throw new InvalidParameterException("Loader id does not exist");
      }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
      switch (cursorLoader.getId()) {
        case LOADER_CONTENT:
            // Nothing happens on a null cursor, so the list and the markers keep their previous
            // contents.
            if(cursor != null) {

                // Keeps only rows inside the circle last reported by the map, with
                // mMapVisibleRadius as its radius.
                Cursor data = MapHelper.filterSourceByLocation(cursor, mLatitude, mLongitude, mMapVisibleRadius);

                //Hand the location-filtered cursor to the list adapter
                mContentAdapter.changeCursor(data);

                //Update the Map with only the close content
                JSONArray contentArray = MapHelper.createEventsMarkerInfo(data);
                mMapFragment.updateMarkersOnMap(contentArray);

                // The source cursor stays open, as the loader owns it; the filtered cursor now
                // belongs to the adapter, and changeCursor closes whichever cursor it replaces.

                if(cursor.getCount() != 0) {
                    // The test uses the unfiltered cursor, so the tutorial can appear even when no
                    // event lies inside the visible map area.
                    Utils.showTutorial(getActivity(), EventsFragment.class.getSimpleName());
                }

            }
            break;
        default:
          break;
      }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
    }


    /**
     * The Handler is created on the thread that builds the fragment, so onChange runs there. The
     * getActivity check skips reloads while the fragment is detached.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
          if(getActivity() != null) {
              getLoaderManager().restartLoader(LOADER_CONTENT, null, EventsFragment.this);
          }
      }
    };

    /**
     * Builds the parenthesised list for "event_type IN". The leading '' keeps the list valid SQL
     * when no toggle is checked. With none checked it is "('')" and matches only an empty type.
     * With Conference and Webinar checked it is "('','Conference','Webinar')".
     */
    private String buildFilterString() {

        StringBuilder builder = new StringBuilder();
        builder.append("(''");
        if(mConferenceButton.isChecked()) {
            builder.append(",'Conference'");
        }
        if(mRoundtableButton.isChecked()) {
            builder.append(",'Roundtable'");
        }
        if(mSeminarButton.isChecked()) {
            builder.append(",'Seminar'");
        }
        if(mSpeakingButton.isChecked()) {
            builder.append(",'Speaking Engagement'");
        }
        if(mWebinarButton.isChecked()) {
            builder.append(",'Webinar'");
        }
        builder.append(")");

        return builder.toString();

    }

    /**
     * One shared listener for all four column headers; it must only be attached to RelativeLayout
     * views, because of the cast.
     */
    class ColumnSortListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            RelativeLayout sortColumn = (RelativeLayout) view;
            updateSortColumn(sortColumn);
        }
    }

    /**
     * One shared listener for the five type toggles; it must only be attached to ToggleButtons,
     * because of the cast.
     */
    class FilterButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ToggleButton button = (ToggleButton) view;
            toggleFilterButton(button);
        }
    }

    /**
     * Binds each event row to four text columns. The column indexes it reads follow the order of
     * QueryEvents.PROJECTION, so that order must not change without updating bindView and getItem.
     */
    class EventsAdapter extends CursorAdapter {

        private LayoutInflater mInflater;
        private SimpleDateFormat mDateFormatter;
        private Date mDateToFormat;

      /**
       * Starts with a null cursor and flags 0, so no automatic requery is set up; reloading goes
       * through the loader.
       */
      public EventsAdapter(final Context context) {
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
        mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        mDateToFormat = new Date();
      }

      /**
       * Returns column 1 of the row at that position as a string. mContentItemClickListener treats
       * it as the event id that showPopup looks up.
       */
      @Override
      public Object getItem(final int position) {
        getCursor().moveToPosition(position);
        return getCursor().getString(1);
      }

      @Override
      public long getItemId(final int position) {
        return 0;
      }

      /**
       * Caches a row's child views in its tag so bindView does not search for them on every bind.
       */
      class EventsViewHolder {
          View rowContainer;
          TextView dateColumn;
          TextView typeColumn;
          TextView titleColumn;
          TextView locationColumn;
      }

      /**
       * Reuses one Date object for all rows. A view without a holder tag is left unbound.
       */
      @Override
      public void bindView(final View view, final Context context, final Cursor cursor) {
          EventsViewHolder holder = (EventsViewHolder) view.getTag();
          if (holder != null) {

              // Even positions get the normal background and odd ones the alternative, so rows
              // alternate as the list scrolls.
              if(cursor.getPosition()%2 == 0) {
                  holder.rowContainer.setBackgroundResource(R.drawable.item_list_normal);
              } else {
                  holder.rowContainer.setBackgroundResource(R.drawable.item_list_alternative);
              }

              // Column 9 holds seconds and is multiplied by 1000 to get milliseconds. For 86400 it
              // becomes 86400000 and is shown in MM/dd/yyyy form.
              mDateToFormat.setTime(cursor.getLong(9)*1000);
              holder.dateColumn.setText(mDateFormatter.format(mDateToFormat));
              holder.typeColumn.setText(cursor.getString(8));
              holder.titleColumn.setText(cursor.getString(4));
              holder.locationColumn.setText(cursor.getString(3));
          }
      }

      /**
       * Builds a row and attaches its holder; bindView fills it right after.
       */
      @Override
      public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
          // Inflated without a parent, so the row's root layout parameters from the XML are not
          // applied.
          View view = mInflater.inflate(R.layout.item_list_events, null);

          EventsViewHolder holder = new EventsViewHolder();
          holder.rowContainer = view.findViewById(R.id.events_row_container);
          holder.dateColumn = (TextView) view.findViewById(R.id.events_row_date_tv);
          holder.typeColumn = (TextView) view.findViewById(R.id.events_row_type_tv);
          holder.titleColumn = (TextView) view.findViewById(R.id.events_row_title_tv);
          holder.locationColumn = (TextView) view.findViewById(R.id.events_row_location_tv);

          view.setTag(holder);

          return view;
      }
    }

    /**
     * Looks up the event by id, highlights its marker, writes an HTML description, sets up the
     * close and register buttons, then slides the panel in. An unknown id does nothing.
     */
    private void showPopup(String id) {
        if (mPopup != null) {
            JSONObject _descriptionItem = DatabaseHelper.getInstance().getEventById(id);
            if (_descriptionItem != null) {
                // Built only when first needed, and uses yyyy-MM-dd, unlike the list's MM/dd/yyyy
                // format.
                if (mDateFormatter == null) {
                    mDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                }

                // Highlights the marker by the event_id stored in the record, which may differ
                // from the id that was passed in.
                mMapFragment.updateSelectedMarkerById(_descriptionItem.getString("event_id"));

                ImageButton closeButton = (ImageButton) mPopup.findViewById(R.id.image_close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup();
                    }
                });

                TextView title = (TextView) mPopup.findViewById(R.id.title);
                TextView description = (TextView) mPopup.findViewById(R.id.description);

                final StringBuilder builder = new StringBuilder();

                builder.append("Date: ");
                builder.append(mDateFormatter.format(new Date(_descriptionItem.getLong("event_date") * 1000)));
                LogUtils.LOGE(TAG, "[Event date]: " + _descriptionItem.getLong("event_date"));

                builder.append("<br>Time: ");
                builder.append(_descriptionItem.getString("event_time"));

                builder.append("<br>Type: ");
                builder.append(_descriptionItem.getString("event_type"));

                String location = _descriptionItem.getString("event_location");
                // The location and overview sections are added only when non-empty, so missing
                // fields leave no empty labels.
                if (location != null && !location.isEmpty()) {
                    builder.append("<br>Location: ");
                    builder.append(location);
                }

                String overview = _descriptionItem.getString("event_overview");
                if (overview != null && !overview.isEmpty()) {
                    builder.append("<br><br>");
                    builder.append("<b>Overview</b>");
                    builder.append("<br>");
                    builder.append(overview);
                }

                String presenters = _descriptionItem.getString("event_presenters");
                if(presenters!=null && !"".equals(presenters)) {
                    builder.append("<br><br>Presenters:");
                    builder.append("<br>");
                    builder.append(presenters);
                }

                title.setText(_descriptionItem.getString("event_title"));
                description.setText(Html.fromHtml(builder.toString()));

                // Final so the click listener below can read it once the method has returned.
                final String registrationUrl = _descriptionItem.getString("event_registration_url");
                View registerButton = mPopup.findViewById(R.id.dpanel_first_controls);
                registerButton.setVisibility(View.VISIBLE);

                // The panel is made visible first and then hidden again if there is no URL. The
                // click listener is still attached, but it cannot be reached while hidden.
                if(registrationUrl == null || registrationUrl.isEmpty()){
                    registerButton.setVisibility(View.GONE);
                }

                View reg = registerButton.findViewById(R.id.events_register_now_button);
                // Opens the registration page in BrowserActivity, passing the URL as the intent
                // data with a text/html type.
                reg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BrowserActivity.class);
                        intent.setDataAndType(Uri.parse(registrationUrl), "text/html");
                        startActivity(intent);
                    }
                });

                // Moves the panel down by its own height, then animates it back up by the same
                // amount to rest at zero. If the height is 0, for example before layout, it just
                // appears in place.
                int height = mPopup.getHeight();
                mPopup.setTranslationY(height);
                mPopup.animate().translationYBy(-height);
                mPopup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Slides the panel down by its height and leaves it visible but off its area. showPopup resets
     * the position before sliding it in again.
     */
    public void closePopup() {
        if (mPopup != null) {
            mPopup.animate().translationY(mPopup.getHeight());
        }
    }


    /**
     * Scrolls the tapped row to the top of the list and opens its popup; a null id from getItem
     * skips the popup.
     */
    private ListView.OnItemClickListener mContentItemClickListener = new ListView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            String eventId = (String) mContentAdapter.getItem(pos);

            // Scrolls the tapped row to the top of the list.
            mContentList.smoothScrollToPositionFromTop(pos, 0);

            if (eventId != null) {
                showPopup(eventId);
            }
        }

    };
    /**
     * Reads the selected item's text instead of its position: "All" clears the year filter and any
     * other text becomes the year. A null view leaves the filter as it was but still reloads.
     */
    private Spinner.OnItemSelectedListener mYearSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int item, long id) {
            TextView textView = (TextView) view;
            if(textView != null && textView.getText().toString().equals("All")) {
                mFilterYear = "";
            } else if (textView != null) {
                mFilterYear = textView.getText().toString();
            }

            closePopup();
            getLoaderManager().restartLoader(LOADER_CONTENT, null, EventsFragment.this);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    /**
     * Stores the new visible circle, asks the sync service for events around it, and reloads so
     * onLoadFinished filters against the new values.
     */
    @Override
    public void onLocationChanged(double latitude, double longitude, double radius) {

        mLatitude = latitude;
        mLongitude = longitude;
        mMapVisibleRadius = radius;

        // Coordinates are sent as strings and the radius as a number, in the same parameter order
        // that onAttach uses.
        SyncServiceHelper.tryGetEvents(Double.toString(latitude), Double.toString(longitude), radius);

        getLoaderManager().restartLoader(LOADER_CONTENT, null, EventsFragment.this);
    }

    @Override
    public void onMarkerClicked(String id) {
        showPopup(id);
    }

    /**
     * Falls back to the application context when the fragment is detached.
     */
    @Override
    public View getCurrentTutorialView() {
        return new EventsTutorial(getActivity()==null? Utils.getContext() : getActivity());
    }

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Overlay that draws two tap hints: one over the title header for sorting, and one below the
     * type header for opening an event.
     */
    private class EventsTutorial extends TutorialView {

        private float sortX;
        private float sortY;
        private float openX;
        private float openY;
        private float sortTextX;
        private float sortTextY;
        private float openTextX;
        private float openTextY;
        private Bitmap singleTap = null;
        public EventsTutorial(Context context) {
            super(context);
            init();
        }

        /**
         * Positions are taken from where the headers sit in the window, so the headers must
         * already be laid out. For example, if the title header starts at x 400 and is 300 wide,
         * and dp(80) returns 160, sortX comes to 540.
         */
        @Override
        protected void init() {
            super.init();
            singleTap = BitmapFactory.decodeResource(mResources, R.drawable.single_tap);
            int[] loc = new int[2];
            // Reuses the loc array; the type header's position overwrites it further down.
            mTitleColumn.getLocationInWindow(loc);
            sortX = loc[0] + mTitleColumn.getWidth() - dp(80);
            sortY = loc[1] - dp(10);
            sortTextX = sortX + dp(5);
            sortTextY = sortY + singleTap.getWidth() /2;

            // The open hint sits horizontally at the type header's center, and a fixed dp(60)
            // below its bottom edge.
            mTypeColumn.getLocationInWindow(loc);
            openX = loc[0] + mTypeColumn.getWidth()/2;
            openY = loc[1] + mTypeColumn.getHeight() + dp(60);
            openTextX = openX+singleTap.getWidth() - dp(20);
            openTextY = openY + singleTap.getHeight()/2 + dp(20);
        }

        /**
         * Draws both tap icons first, then the two labels: the open hint's text reads forward and
         * the sort hint's text is drawn with drawBackwardText.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(singleTap, sortX, sortY, mPaint);
            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            drawText(mResources.getString(R.string.tutorial_events_open), canvas, openTextX, openTextY, mTextPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_events_sort), canvas, sortTextX, sortTextY, mTextPaint);
        }
    }

}
