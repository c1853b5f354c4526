/*
 * Shows offices on a tablet as a list and a map. A CursorLoader reads the Offices content URI
 * sorted by country and then city. Each result fills the list adapter and also becomes a JSON
 * array of markers for the child CustomMapFragment. Tapping a row or a marker runs
 * updateBannerInfo, which loads that office from DatabaseHelper, fills the banner, tags the web
 * and email buttons and selects the marker; a marker tap also checks the matching row. A
 * ContentObserver kept from onAttach to onDetach forces a reload when office data changes, and
 * ContactTutorial draws hints over the visible rows.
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
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryOffices;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.common.adapters.ContactAdapter;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class ContactFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CustomMapFragment.LocationUpdatedCallback, ITutorial {
    private static final String TAG = LogUtils.makeLogTag(ContactFragment.class);
    private ContactAdapter mContentAdapter;
    private ListView mContentList;
    private CustomMapFragment mMapFragment;
    private TextView mOfficeTitle;
    private TextView mOfficeDescription;
    private ImageButton mOfficeWebButton;
    private ImageButton mOfficeEmailButton;
    private TextView mNoContent;

    /**
     * Runs on a Handler bound to the thread that constructs the fragment. Each change reloads the
     * office loader, but only while getActivity is non-null, since getLoaderManager needs a host.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_CONTENT);
                if (loader != null) {
                    // forceLoad queries again even though the loader already holds a result, so
                    // onLoadFinished rebuilds both the markers and the list.
                    loader.forceLoad();
                }
            }
        }
    };

    /**
     * The only loader id; onCreateLoader and onLoadFinished act on this value alone.
     */
    private static final int LOADER_CONTENT = 0x00;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restartLoader, unlike initLoader, discards any existing loader with this id, so every
        // new fragment instance queries again.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also called from onDetach; each call looks the fragment up first and does nothing when
        // it is not found.
        removeMapFragment();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Passing true also watches descendant URIs, so a change notified on any URI under Offices
        // triggers a reload.
        activity.getContentResolver().registerContentObserver(
                ValvanexContract.Offices.CONTENT_URI, true, mObserver);
        // The observer is registered before this call, so changes to the Offices data made after
        // it are picked up.
        SyncServiceHelper.tryGetOffices(null, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        removeMapFragment();

        // Matches the registration in onAttach, so the observer stops receiving changes once the
        // fragment is detached.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Looks the map fragment up by its layout id in getFragmentManager and removes it with an
     * asynchronous commit. Any exception, such as the IllegalStateException commit throws after
     * state is saved, is swallowed so that teardown continues.
     */
    private void removeMapFragment() {
        try {
            CustomMapFragment mapFragment = (CustomMapFragment) getFragmentManager()
                    .findFragmentById(R.id.contact_map_fragment);
            if (mapFragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter starts with no cursor; onLoadFinished supplies it, and until then the list
        // shows mNoContent as its empty view.
        mContentAdapter = new ContactAdapter(getActivity(), null, false, ContactAdapter.TYPE_TABLET);
        mContentList = (ListView) view.findViewById(R.id.content);
        mContentList.setAdapter(mContentAdapter);
        mContentList.setOnItemClickListener(mListClickListener);

        mOfficeTitle = (TextView) view.findViewById(R.id.contact_title_tv);
        mOfficeDescription = (TextView) view.findViewById(R.id.contact_details_tv);
        mOfficeWebButton = (ImageButton) view.findViewById(R.id.contact_web);
        mOfficeEmailButton = (ImageButton) view.findViewById(R.id.contact_email);
        // Both buttons share one listener that acts only on the view's tag, which updateBannerInfo
        // sets to the office URL or email.
        mOfficeWebButton.setOnClickListener(mOpenIntentClickListener);
        mOfficeEmailButton.setOnClickListener(mOpenIntentClickListener);

        // No tag is set on this view in this class, so the listener acts only if the layout gives
        // it a tag of at least five characters.
        view.findViewById(R.id.contact_banner_email_tv).setOnClickListener(mOpenIntentClickListener);

        // Get a handle to the Map Fragment
        mMapFragment = (CustomMapFragment) getChildFragmentManager().findFragmentById(R.id.contact_map_fragment);
        // Registers this fragment so that marker taps arrive in onMarkerClicked; the child layout
        // must contain contact_map_fragment or this line throws.
        mMapFragment.updateLocationCallbackReceiver(this);
        mMapFragment.setFollowMarkerOnClick(true);

        mNoContent = (TextView) view.findViewById(R.id.content_empty_view);
        mContentList.setEmptyView(mNoContent);
    }

    /**
     * Chooses the action from the tag text alone. A null tag or one shorter than five characters
     * does nothing, and a tag containing "@" opens an email composer. A tag starting with "http"
     * or "www" opens a browser, and anything else is ignored.
     */
    private View.OnClickListener mOpenIntentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            String output = tag != null ? tag.toString() : null;

            if (output != null && output.length() >= 5) {

                // The "@" check runs first, so a URL that contains "@" is sent as an email
                // address.
                if (output.contains("@")) { //mail intent
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    Uri data = Uri.parse("mailto:" + output);
                    intent.putExtra(Intent.EXTRA_EMAIL, output);
                    intent.setData(data);
                    startActivity(intent);
                } else if (output.startsWith("http") || output.startsWith("www")) { //launch
                    if (output.startsWith("www"))
                        output = "http://" + output;

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(output));
                    startActivity(i);
                }

            }
        }
    };


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_CONTENT:
                // Loads every office with no selection, ordered by country and then city; the list
                // order and the row search in onMarkerClicked both follow this order.
                return new CursorLoader(getActivity(),
                        ValvanexContract.Offices.CONTENT_URI,
                        QueryOffices.PROJECTION, null, null, // selections
                        "office_country ASC, office_city ASC");
            default:
                // No other loader is started here, so any other id is a programming error.
                throw new InvalidParameterException("Loader id does not exist");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_CONTENT:
                if (cursor != null) {
                    LogUtils.LOGI(TAG, "Loaded " + cursor.getCount() + " content items");
                    // Markers are built from the same cursor before the adapter takes it. The
                    // marker loop leaves the cursor on its last row, which is harmless because
                    // CursorAdapter moves to each position before binding.
                    createMarkerInfoAndAddToMap(cursor);
                    mContentAdapter.changeCursor(cursor);

                    // ContactTutorial reads the list's child views and their window positions, and
                    // the 100 ms delay gives the list time to lay out rows first. The tutorial is
                    // shown only when the adapter still holds a non-empty cursor.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mContentAdapter.getCursor() != null && mContentAdapter.getCursor().getCount() != 0) {
                                Utils.showTutorial(getActivity(), ContactFragment.class.getSimpleName());
                            }
                        }
                    }, 100);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Map location changes are not acted on; only marker taps change the selection.
     */
    @Override
    public void onLocationChanged(double lat, double lng, double radius) {

    }

    /**
     * Clears the list choices and fills the banner, then walks the adapter cursor from its first
     * row, counting rows until column 1 equals markerId. For example, with rows "A", "B", "C" and
     * marker "B", position is 0 at "A" and then 1 at "B"; the loop stops there and row 1 is
     * checked.
     */
    @Override
    public void onMarkerClicked(String markerId) {
        if (markerId != null) {
            mContentList.clearChoices();
            updateBannerInfo(markerId);
            Cursor contentCursor = mContentAdapter.getCursor();
            if (contentCursor != null && contentCursor.moveToFirst()) {
                int position = -1;
                // column 1 holds the office id
                do {
                    ++position;
                } while (!contentCursor.getString(1).equals(markerId) && contentCursor.moveToNext());

                mContentList.setItemChecked(position, true);
            }
        }
    }

    /**
     * Reads one office as a JSONObject from DatabaseHelper; nothing changes when it returns null.
     * The description holds the street and optional suite, then city, state, zip and country on a
     * new line, then a phone line and a fax line.
     */
    private void updateBannerInfo(String markerId) {
        JSONObject officeDictionary = DatabaseHelper.getInstance().getOfficeById(markerId);
        if (officeDictionary != null) {
            StringBuilder citySb = new StringBuilder();
            citySb.append(officeDictionary.getString("office_street"));
            // The suite is appended only when it has more than one character, so an empty or
            // one-character value adds no ", " separator.
            if (officeDictionary.getString("office_suite").length() > 1)
                citySb.append(", " + officeDictionary.getString("office_suite"));
            citySb.append(", \n" + officeDictionary.getString("office_city") + ", " +
                    officeDictionary.getString("office_state") + " " +
                    officeDictionary.getString("office_zip_code") + " " +
                    officeDictionary.getString("office_country") + "\n");
            citySb.append("Phone: " + officeDictionary.getString("office_phone") + "\n");
            citySb.append("Fax: " + officeDictionary.getString("office_fax"));

            mOfficeTitle.setText(officeDictionary.getString("office_name"));
            mOfficeDescription.setText(citySb.toString());
            // The button is made visible first, so an earlier office with no website does not
            // leave it hidden. It is hidden again only when this office's URL is null or empty.
            mOfficeWebButton.setVisibility(View.VISIBLE);
            String url = officeDictionary.getString("office_website");
            if (url == null || url.isEmpty())
                mOfficeWebButton.setVisibility(View.INVISIBLE);
            else
                mOfficeWebButton.setTag(url);

            // Set without a check; the click listener drops any value shorter than five
            // characters.
            mOfficeEmailButton.setTag(officeDictionary.getString("office_email"));

            // Selects the map marker using the office's id_office field.
            mMapFragment.updateSelectedMarkerById(officeDictionary.getString("id_office"));
        }
    }

    /**
     * Builds one marker object per cursor row from column 15 (latitude), column 16 (longitude) and
     * column 1 (id). The array is passed to the map in every case, so a null or empty cursor sends
     * an empty array and the map receives no markers.
     */
    private void createMarkerInfoAndAddToMap(Cursor contentCursor) {
        JSONArray markerInfo = new JSONArray();
        JSONObject markerObject;
        if (contentCursor != null && contentCursor.moveToFirst()) {

            // columns: 15 latitude, 16 longitude, 1 office id
            do {
                markerObject = new JSONObject();
                markerObject.put("latitude", contentCursor.getDouble(15));
                markerObject.put("longitude", contentCursor.getDouble(16));
                markerObject.put("id", contentCursor.getString(1));
                markerInfo.put(markerObject);
            } while (contentCursor.moveToNext());
        }

        mMapFragment.updateMarkersOnMap(markerInfo);
    }

    private AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter item is cast to String and used as the office id for updateBannerInfo.
            String officeId = (String) mContentAdapter.getItem(position);
            updateBannerInfo(officeId);
        }
    };

    @Override
    public View getCurrentTutorialView() {
        // Falls back to Utils.getContext() when the fragment is detached. ContactTutorial.init
        // still reads mContentList and mContentAdapter, so onViewCreated must already have set
        // them.
        return new ContactTutorial(getActivity() == null ? Utils.getContext() : getActivity());
    }

    @Override
    public int getType() {
        return 2;
    }


    /**
     * Computes window coordinates once in init from the current list layout. onDraw then paints a
     * tap icon over the list, plus two elbow-shaped arrows running from the email icon of one
     * visible row and the web icon of another to labels drawn leftward.
     */
    private class ContactTutorial extends TutorialView {
        private Bitmap singleTap = null;
        private float openX, openY;
        private float openTextX, openTextY;

        private float mailStartX, mailStartY;
        private float mailEndX, mailEndY;
        private Path mMailPath;
        private float mailTextX, mailTextY;

        private float webStartX, webStartY;
        private float webEndX, webEndY;
        private Path mWebPath;
        private float webTextX, webTextY;

        public ContactTutorial(Context context) {
            super(context);
            init();
        }

        @Override
        protected void init() {
            super.init();

            singleTap = BitmapFactory.decodeResource(mResources, R.drawable.single_tap);

            int[] location = new int[2];
            mContentList.getLocationInWindow(location);

            // The tap icon sits 60 dp right of and 30 dp below the list's top-left corner. Its
            // label starts just right of the icon, slightly below its middle.
            openX = location[0] + dp(60);
            openY = location[1] + dp(30);
            openTextX = openX + singleTap.getWidth() - dp(20);
            openTextY = openY + (singleTap.getHeight() / 2) + dp(20);

            // Picks rows among the first three. With 5 items posWeb is 2 and posMail is 1; with 1
            // item both are 0; with 0 items posWeb is -1 and no arrows are built.
            int posWeb = Math.min(mContentAdapter.getCount(), 3) - 1;
            int posMail = posWeb > 0 ? posWeb - 1 : 0;

            if (posWeb != -1) {
                // getChildAt indexes the children currently on screen, not adapter positions. When
                // that child is missing, both paths stay null and onDraw skips the arrows.
                View item = mContentList.getChildAt(posMail);
                if (item != null) {

                    item = item.findViewById(R.id.contact_row_email);

                    item.getLocationInWindow(location);
                    mailStartX = location[0] + item.getWidth() / 2 + dp(20);
                    mailStartY = location[1] + item.getHeight() + dp(37);
                    // Each arrow runs straight down from below its icon, then left to a point 150
                    // dp left of the email icon.
                    mailEndX = location[0] - dp(150);
                    mailEndY = mailStartY + dp(30);

                    mMailPath = new Path();
                    mMailPath.moveTo(mailStartX, mailStartY);
                    mMailPath.lineTo(mailStartX, mailEndY);
                    mMailPath.lineTo(mailEndX, mailEndY);

                    ///////////////////////////////////////
                    item = mContentList.getChildAt(posWeb);
                    item = item.findViewById(R.id.contact_row_web);

                    item.getLocationInWindow(location);
                    webStartX = location[0] + item.getWidth() / 2 + dp(15);
                    webStartY = location[1] + item.getHeight() + dp(35);
                    // Sharing mailEndX puts both arrow ends, and therefore both labels, at the
                    // same x.
                    webEndX = mailEndX;
                    webEndY = webStartY + dp(20);

                    mWebPath = new Path();
                    mWebPath.moveTo(webStartX, webStartY);
                    mWebPath.lineTo(webStartX, webEndY);
                    mWebPath.lineTo(webEndX, webEndY);

                    ///////////////////////////////////////
                    mailTextX = mailEndX - dp(10);
                    // Labels are anchored 10 dp left of and 10 dp below each arrow end, and
                    // drawBackwardText receives these points.
                    mailTextY = mailEndY + dp(10);
                    webTextX = webEndX - dp(10);
                    webTextY = webEndY + dp(10);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            drawText(mResources.getString(R.string.tutorial_contact_open), canvas, openTextX, openTextY, mTextPaint);

            // Arrows and their labels are drawn only when init built both paths.
            if (mMailPath != null && mWebPath != null) {
                canvas.drawPath(mMailPath, mPaint);
                canvas.drawPath(mWebPath, mPaint);
                drawBackwardText(mResources.getString(R.string.tutorial_contact_mail), canvas, mailTextX, mailTextY, mTextPaint);
                drawBackwardText(mResources.getString(R.string.tutorial_contact_web), canvas, webTextX, webTextY, mTextPaint);
            }
        }
    }
}
