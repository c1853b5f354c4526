/*
 * Shows media contents in a grid, filtered by a category picked from an action-bar spinner (video
 * or podcast) and by the current search query. Picking a spinner item stores its category id in
 * mTopCategoryId and restarts the content loader. onCreateLoader builds the query from that id and
 * SearchReceiver.currentQuery, and onLoadFinished hands the resulting cursor to the adapter. A
 * content observer, registered while the fragment is attached, forces a reload when the categories
 * URI changes. Taps open a popup through the activity's handler, long presses start a drag of the
 * item, and any options-menu selection rebuilds the adapter for the current list or grid type. The
 * host activity is cast to ContentTypeProvider, MyLibraryManager, MenuOptionsManager,
 * DragAndDropReactor and MainActivityPhone, so it must be all of these.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvanex.android.R;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.ContentTypeProvider;
import com.valvanex.android.ui.phone.interfaces.DragAndDropReactor;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.models.CategoryHolder;
import com.valvanex.android.ui.phone.spinners.adapters.CustomSpinnerAdapter;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class MediaMainFragment extends PhoneBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearchable, ITutorial {

    /**
     * Single loader id, used by onCreateLoader, every restartLoader call, onLoadFinished and the
     * observer's lookup; onCreateLoader throws for any other id.
     */
    private static final int LOADER_CONTENT = 3;

    private MediaAdapter contentAdapter;
    private GridView mediaGridView;

    public static final String VIDEO = "media_video";
    public static final String PODCAST = "media_podcast";

    //The default selection (as per the spinner list)
    private String mTopCategoryId = VIDEO;
    /**
     * onCreateLoader overwrites this from SearchReceiver.currentQuery each time a loader is built,
     * so that static value decides the filter actually applied.
     */
    private String mSearchFilter = null;

    /**
     * Holds this fragment so the anonymous spinner listener can pass it to restartLoader, where
     * "this" would refer to the listener instead.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    //Passed to the popup handler when a podcast item is opened
    Cursor mPodcastCursor;

    /**
     * Id and name pairs shown by the spinner; list order gives the spinner positions, here 0 for
     * video and 1 for podcast.
     */
    private List<CategoryHolder> categoriesHolder = new ArrayList<CategoryHolder>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderCallbacks = this;
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mediaGridView = (GridView) view.findViewById(R.id.contentGridViewPhoneMedia);

        int type = ((ContentTypeProvider) getActivity()).getContentType();

        // TYPE_GRID gives two columns and any other type one; updateView applies the same rule.
        int nrCols = 1;
        if (type == UserUtils.TYPE_GRID) {
            nrCols = 2;
        }
        mediaGridView.setNumColumns(nrCols);
        // The adapter is created for the current category; it receives its cursor later in
        // onLoadFinished.
        contentAdapter = new MediaAdapter(getActivity(), type, nrCols, mTopCategoryId, false);
        mediaGridView.setAdapter(contentAdapter);
        mediaGridView.setOnItemClickListener(mContentItemClickListener);
        mediaGridView.setOnItemLongClickListener(mContentLongItemClickListener);
        ((MyLibraryManager) getActivity()).myLibrarySetVisible(true);
        ((MenuOptionsManager) getActivity()).setGridListMenuOptionsVisibility(true);
        // Cleared first so that recreating the view does not add the two categories a second time.
        categoriesHolder.clear();
        CategoryHolder catHolder = new CategoryHolder();
        catHolder.id = VIDEO;
        catHolder.name = "Video";
        categoriesHolder.add(catHolder);
        catHolder = new CategoryHolder();
        catHolder.id = PODCAST;
        catHolder.name = "Podcast";
        categoriesHolder.add(catHolder);
        // Must run after the list is filled because the spinner reads categoriesHolder. No loader
        // is started in this method; the first restartLoader comes from the spinner's selection
        // callback or a search.
        generateSpinnerOptionsMediaCategory();
        //Show the tutorial
        Utils.showPhoneTutorial((MainActivityPhone) getActivity(), getClass().getSimpleName());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach, so changes are observed only while
        // attached; true also reports changes to URIs beneath the categories URI.
        activity.getContentResolver().registerContentObserver(ValvanexContract.Categories.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item rebuilds the grid for the possibly changed list or grid type; returning
        // false leaves the item unconsumed for other handlers.
        updateView();
        return false;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection;
        String[] selectionArgs;

        // With no category, no loader is created.
        if (mTopCategoryId == null) {
            return null;
        }

        // The category is bound as an argument. For category "media_podcast" and query "heart",
        // the selection becomes "content_category=? AND (title LIKE ? OR description LIKE ?)" with
        // arguments {"media_podcast", "%heart%", "%heart%"}, matching the query anywhere in the
        // title or description.
        selection = "content_category=?";
        selectionArgs = new String[]{mTopCategoryId};

        mSearchFilter = SearchReceiver.currentQuery;

        if (mSearchFilter != null) {
            selection += " AND (title LIKE ? OR description LIKE ?)";

            selectionArgs = new String[]{
                    mTopCategoryId,
                    "%" + mSearchFilter + "%",
                    "%" + mSearchFilter + "%"
            };
        }

        // Rows are ordered by content id, ascending.
        switch (id) {
            case LOADER_CONTENT:
                return new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                        QueryContents.PROJECTION, selection, selectionArgs,
                        "contents._id ASC");
            default:
                throw new InvalidParameterException("Loader id does not exist");
        }
    }

    @Override
    public void onNewSearchQuery(String query) {
        super.onNewSearchQuery(query);
        // Restarts only while attached to an activity; otherwise the query is not applied here.
        if (getActivity() != null)
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Only the content loader is handled; other ids fall through with no effect.
        switch (cursorLoader.getId()) {
            case LOADER_CONTENT:
                if (cursor != null) {
                    // Category is set before the cursor swap so the adapter renders rows with the
                    // matching category; the loader keeps and closes its own cursor.
                    contentAdapter.setCategory(mTopCategoryId);
                    contentAdapter.swapCursor(cursor);
                    contentAdapter.notifyDataSetChanged();
                    // For podcasts the cursor is kept so item taps can hand it, with the tapped
                    // position, to the popup handler; for video the earlier value stays.
                    if (mTopCategoryId != null)
                        if (mTopCategoryId.equals(PODCAST))
                            mPodcastCursor = cursor;
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * An array for storing the custom spinner's options values <br/>
     *
     * @return array of strings
     */
    private String[] getSpinnerOptionsFromCategories(List<CategoryHolder> categories) {
        // Names are added in list order, so option index i matches categoriesHolder position i.
        List<String> categoriesNames = new ArrayList<String>();
        for (CategoryHolder holder : categories) {
            categoriesNames.add(holder.name);
        }
        return categoriesNames.toArray(new String[categoriesNames.size()]);
    }

    public void generateSpinnerOptionsMediaCategory() {

        //Generate the custom actionbar view and its spinner
        View customActionBarView = addCustomViewToActionBar(R.layout.thought_leadership_custom_actionbar_view_phone);
        // Each call replaces the action bar's custom view, so the spinner is new each time.
        Spinner mediaSpinner = (Spinner) customActionBarView.findViewById(R.id.spinnerThoughtLeadership);

        //Generate their options
        String[] mediaOptions = getSpinnerOptionsFromCategories(categoriesHolder);

        final CustomSpinnerAdapter mediaCustomSpinnerAdapter = new CustomSpinnerAdapter(
                getActivity(),
                R.layout.custom_spinner_item,
                categoriesHolder, mediaOptions);

        // Selecting an item reads the category id from the item view's tag and restarts the loader
        // on this fragment's loader manager with this fragment as callbacks.
        mediaCustomSpinnerAdapter.setItemOptions(mediaOptions);

        // Prefix shown before the selected item
        mediaCustomSpinnerAdapter.setTopCategory("Media - ");

        mediaSpinner.setAdapter(mediaCustomSpinnerAdapter);
        mediaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> adapterView, View view, int position, long id) {

                // The view is null when the spinner takes back its selection after the activity is
                // recreated, before it lays out its rows; the adapter gives the row's view then.
                if (view == null) view = adapterView.getAdapter().getView(position, null, adapterView);
                // The text view holds both the displayed name and, in its tag, the category id.
                TextView spinnerItemTextView = (TextView) view.findViewById(R.id.spinerItemText);
                spinnerItemTextView.setTextColor(0xFF0A84D0);
                String spinnerItemTextSelection = spinnerItemTextView.getText().toString();

                // Must be assigned before restartLoader, because onCreateLoader reads it to build
                // the selection.
                mTopCategoryId =
                        (String) spinnerItemTextView.getTag();

                // restartLoader discards the previous loader, so the query is rebuilt for the new
                // category.
                getLoaderManager().restartLoader(LOADER_CONTENT, null, MediaMainFragment.this.loaderCallbacks);


                /*
                 * text view displays the top but appends the new selected item
                 */
                spinnerItemTextView.setText("Media - " + spinnerItemTextSelection);
                spinnerItemTextView.setTextColor(0xFF0A84D0);
                spinnerItemTextView.setGravity(Gravity.CENTER);
                spinnerItemTextView.setPadding(0, 14, 0, 0);
                // Hide the tick drawable
                view.findViewById(R.id.spinnerItemImage).setVisibility(View.GONE);

                // Notify the spinner's adapter to reset the items
                mediaCustomSpinnerAdapter.resetItemsStatesValues();
                // After the reset, only the chosen position is marked as selected.
                mediaCustomSpinnerAdapter.getItemSelectedStatesValues()[position] = true;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //do nothing
            }
        });
    }


    /**
     * A method which adds a custom view object into the activity's action bar <br/>
     *
     * @param layoutResId any layout resource id
     * @return {@code View} the generated view
     */
    private View addCustomViewToActionBar(int layoutResId) {

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setCustomView attaches it to the action bar.
        View v = inflater.inflate(layoutResId, null);

        actionBar.setCustomView(v);
        return v;
    }

    @Override
    public void onSearch(String q) {
        mSearchFilter = q;
        // Restarting applies the query at once; the filter itself is read from
        // SearchReceiver.currentQuery in onCreateLoader.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    @Override
    public boolean cancelSearch() {
        return false;
    }

    /**
     * Rebuilds the adapter so a change between list and grid takes effect without querying again.
     */
    public void updateView() {
        // Test if the type changed
        int type = ((ContentTypeProvider) getActivity()).getContentType();
        int nrCols = 1;
        if (type == UserUtils.TYPE_GRID) {
            nrCols = 2;
        }
        mediaGridView.setNumColumns(nrCols);
        // Update adapter to reload contents
        Cursor cursor = contentAdapter.getCursor();
        contentAdapter = new MediaAdapter(getActivity(), type, nrCols, mTopCategoryId, false);
        contentAdapter.changeCursor(cursor);
        mediaGridView.setAdapter(contentAdapter);
        contentAdapter.notifyDataSetChanged();
    }

    private GridView.OnItemLongClickListener mContentLongItemClickListener = new GridView.OnItemLongClickListener() {


        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

            // inform dragAndDropReactor that the drag and drop action has initiated
            ((DragAndDropReactor) getActivity()).reactOnDragEvent();

            // The clip data is empty; the dragged item travels as the drag's local state.
            ClipData data = ClipData.newPlainText("", "");
            // The shadow is drawn from the row's first child, so the row view must be a ViewGroup.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(((ViewGroup) v).getChildAt(0));
            // The adapter item becomes the local state that drop targets read from the drag event.
            v.startDrag(data, shadowBuilder, contentAdapter.getItem(position), 0);
            return true;
        }


    };
    private AdapterView.OnItemClickListener mContentItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // The adapter item is a content id string; a null id opens nothing.
            String contentId = (String) contentAdapter.getItem(pos);
            // Video opens by content id alone. Any other category opens the podcast popup with the
            // stored podcast cursor and the tapped position.
            if (contentId != null) {

                //Open up the popup using the current parent activity's handler
                if(mTopCategoryId.equals(VIDEO))
                    ((MainActivityPhone)getActivity()).mPopupHandler.updatePopupForContent(contentId,false, PopupHandler.ContentType.VIDEO);
                else
                    ((MainActivityPhone)getActivity()).mPopupHandler.updatePopupForPodcast(contentId,false,mPodcastCursor,pos);

                ((MainActivityPhone)getActivity()).mPopupHandler.showPopup();
            }
        }
    };



    /**
     * The Handler binds to the looper of the thread that constructs the fragment, so onChange is
     * delivered on that thread.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Only reloads while attached and after a loader exists; forceLoad re-queries with the
            // loader's current selection.
            if (getActivity() != null) {
                Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_CONTENT);
                if (loader != null)
                    loader.forceLoad();
            }
        }
    };


    @Override
    public int getType() {
        // Reports 0 as the tutorial type.
        return 0;
    }


    @Override
    public View getCurrentTutorialView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tutorial_media_phone, null);

        if (view != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.ttp_tl_iv);
            // The thumbnail follows the current category; any category other than video gets the
            // podcast image.
            if (mTopCategoryId.equals(VIDEO))
                imageView.setImageResource(R.drawable.ap_tutorial_thumb_vid);
            else
                imageView.setImageResource(R.drawable.ap_tutorial_thumb_pc);
        }
        return view;
    }

}
