/*
 * Shows one content category as a grid of search results and lets the user open items or drag
 * them. A cursor loader selects the category's rows whose title contains the current search text.
 * onLoadFinished then attaches either the shared content adapter or, for video and podcast
 * categories, a newly built media adapter, and sets one or two columns from the user's list/grid
 * type. Search callbacks restart the loader, and any options item rebuilds the layout for a
 * changed list/grid type. Item taps send the item's id to the activity's popup handler according
 * to the category.
 */
package com.valvanex.android.ui.phone.fragments;

import android.content.ClipData;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valvanex.android.R;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.ContentTypeProvider;
import com.valvanex.android.ui.phone.interfaces.DragAndDropReactor;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.interfaces.SearchablePhone;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ISharable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.UserUtils;

public class SearchCategoryFragment extends PhoneBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> , ISearchable, SearchablePhone, IDPActions,ISharable,ITutorial {

    /**
     * Loader id accepted by onCreateLoader; any other id throws.
     */
    private static final int LOADER_CONTENT = 3;

    private GridView gridView;
    private ContentAdapter contentAdapter;

    /**
     * Search text for the title filter; onCreateLoader turns null into an empty string.
     */
    private String mSearchFilter=null;
    private String topCategory;
    private String title;
    /**
     * Built anew on each load of a video or podcast category; the podcast tap handler reads its
     * cursor, so a load must finish before such a tap.
     */
    private com.valvanex.android.ui.tablet.fragments.MediaAdapter mMediaAdapter;

    /**
     * Public no-arg constructor lets the system re-create the fragment, which then gets its state
     * only from the arguments bundle.
     */
    public SearchCategoryFragment(){}

    /**
     * Category and title also go into the arguments bundle, so a fragment the system re-creates
     * through the no-arg constructor reads them back in onCreate.
     */
    private SearchCategoryFragment(String category,String title){
        this.topCategory = category;
        this.title = title;
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putString("title", title);
        setArguments(args);
    }

    @Override
    public String getTitle(){
        return title;
    }

    public static SearchCategoryFragment getSearchCategoryFragment(String category,String title){
        return new SearchCategoryFragment(category,title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from arguments so the values survive re-creation; getArguments() must be non-null,
        // which holds when the fragment is made through getSearchCategoryFragment.
        topCategory = getArguments().getString("category");
        title = getArguments().getString("title");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_swipe_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onSearch checks this flag, so a query that arrives before the view exists does not reach
        // the loader or the grid.
        isFragmentViewCreated = true;
        gridView = (GridView)view.findViewById(R.id.contentGridViewPhone);
        int type = UserUtils.getContentType();

        // Type 1 is the list layout with one column; any other value gives two columns.
        if(type == 1){
            gridView.setNumColumns(1);
        }else {
            gridView.setNumColumns(2);
        }

         contentAdapter = new ContentAdapter(getActivity(),type);
        gridView.setAdapter(contentAdapter);
        gridView.setOnItemClickListener(mContentItemClickListener);

        // restartLoader rebuilds the query with the search text that is current at each view
        // creation.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        // Runs after the grid exists, because it may attach the long-press listener to it.
        setUpMyLibrary(topCategory);
    }

    private void setUpMyLibrary(String category){
        // The jobs category hides My Library and gets no long-press drag; every other category
        // shows My Library and enables dragging.
        if(category.equals("jobs")){
            ((MyLibraryManager)getActivity()).myLibrarySetVisible(false);
        }else{
            ((MyLibraryManager)getActivity()).myLibrarySetVisible(true);
            gridView.setOnItemLongClickListener(mOnLongItemClick);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item triggers a layout refresh; returning false lets the selection go on to
        // other handlers.
        updateView();
        return false;
    }
    @Override
    public  Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id != LOADER_CONTENT)
            throw new UnsupportedOperationException("Bad loader id!");

        // The filter is whatever the shared SearchReceiver.currentQuery holds when the loader is
        // created.
        mSearchFilter = SearchReceiver.currentQuery;
        if( mSearchFilter == null){
            mSearchFilter = "";
        }
        final String SELECTION = "content_category=? AND title LIKE ?";

        // Example: category "media_video" and query "net" give the args ["media_video", "%net%"];
        // an empty query gives "%%", which matches every non-null title.
        String[] selectionArgs = new String[]{topCategory, "%" + mSearchFilter + "%"};

        return new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI, QueryContents.PROJECTION, SELECTION, selectionArgs, "contents._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {

          int type = UserUtils.getContentType();
          int nrCol =2;
            // With type 1, video and podcast both get one column; otherwise both keep the starting
            // value of 2.
            if(topCategory.equals("media_video") || topCategory.equals("media_podcast")){

                if(type == 1){
                    nrCol = 1;
                }else {
                    if(topCategory.equals("media_video")){
                        nrCol = 2;
                    }
                }
                // The new media adapter replaces whatever adapter the grid showed before.
                mMediaAdapter = new com.valvanex.android.ui.tablet.fragments.MediaAdapter(getActivity(), type,nrCol,topCategory,true);
                mMediaAdapter.changeCursor(cursor);
                gridView.setAdapter(mMediaAdapter);
                gridView.setNumColumns(nrCol);
            }else{
              if(type == 1){
                  nrCol = 1;
              }
                // The type is applied again because the list/grid type is read fresh on each load.
                contentAdapter.setContentType(type);
                contentAdapter.changeCursor(cursor);
                contentAdapter.notifyDataSetChanged();
                // Set again so the grid shows contentAdapter even if another adapter was attached
                // before.
                gridView.setAdapter(contentAdapter);
                gridView.setNumColumns(nrCol);
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
    @Override
    public void onNewSearchQuery(String query) {
        super.onNewSearchQuery(query);
        onSearch(query);
    }
    @Override
    public void onSearch(String q) {
        // Ignored until the view exists and while detached, since the loader callbacks touch the
        // grid and the activity.
        if(isFragmentViewCreated && getActivity() != null) {
            mSearchFilter = q;
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        }
    }

    @Override
    public boolean cancelSearch() {
        return false;
    }

    @Override
    public void search(String q) {

    }

    @Override
    public void hideDescriptionPanel() {

    }

    @Override
    public View getCurrentTutorialView() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    private AdapterView.OnItemClickListener mContentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // The cast expects the grid's current adapter to return the content id string for the
            // tapped position.
            String contentId = (String)gridView.getAdapter().getItem(pos);
            if(contentId != null) {
                // The category picks the popup kind. Podcasts pass the media adapter's cursor and
                // the tapped position instead of a content type, and any category not listed opens
                // as EPUB.
                if (topCategory.equals("jobs")) {
                    ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForContent(contentId, false, PopupHandler.ContentType.JOB);
                } else if(topCategory.equals("media_video")) {
                    ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForContent(contentId, false, PopupHandler.ContentType.VIDEO);
                }else if(topCategory.equals("media_podcast")) {
                    ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForPodcast(contentId, false,mMediaAdapter.getCursor(),pos);
                }else {
                    ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForContent(contentId, false, PopupHandler.ContentType.EPUB);
                }
                ((MainActivityPhone)getActivity()).mPopupHandler.showPopup();
            }
        }
    };

    @Override
    public String getShareText() {
        return null;
    }

    /**
     * Rebuilds contentAdapter for the activity's list/grid type (1 = one column, 2 = two columns)
     * and moves the old cursor across; any other type leaves the view unchanged. Video and podcast
     * pages reload instead, so that onLoadFinished builds their media adapter for the new type.
     */
    public void updateView(){
        int type = ((ContentTypeProvider)getActivity()).getContentType();
        switch(type){
            case 1:
                gridView.setNumColumns(1);
                break;
            case UserUtils.TYPE_GRID:
                gridView.setNumColumns(2);
                break;
            default:
                return;
        }
        // Media pages reload so that onLoadFinished builds a media adapter for the new type;
        // contentAdapter is not shown for them.
        if(topCategory.equals("media_video") || topCategory.equals("media_podcast")){
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
            return;
        }
        // The old cursor moves to the new adapter, so other categories need no new query.
        Cursor cursor = contentAdapter.getCursor();
        this.contentAdapter = new ContentAdapter(getActivity(),type);
        contentAdapter.changeCursor(cursor);
        gridView.setAdapter(contentAdapter);
        contentAdapter.notifyDataSetChanged();
    }

    //The listener for drag and drop function
    private AdapterView.OnItemLongClickListener mOnLongItemClick = new AdapterView.OnItemLongClickListener(){
        // Tells the host activity that a drag is starting before the drag begins.
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id){

            ((DragAndDropReactor)getActivity()).reactOnDragEvent();

            // The clip data is empty; the dragged item's adapter value travels as the drag's local
            // state.
            ClipData data = ClipData.newPlainText("", "");
            // The shadow is drawn from the item's first child, so the item view must be a
            // ViewGroup.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(((ViewGroup)v).getChildAt(0));
            v.startDrag(data, shadowBuilder, gridView.getAdapter().getItem(position), 0);
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };
}
