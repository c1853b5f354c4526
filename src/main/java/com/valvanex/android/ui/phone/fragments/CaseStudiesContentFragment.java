/*
 * Shows the case-study entries under one left category of a top category, either as an expandable
 * list or as a grid, depending on a content type value where 1 means list. When its view is
 * created it loads the level-2 case-study categories whose parent is the given category id into a
 * CaseStudiesPhoneAdapter, which supplies both views. Tapping a list child opens the content
 * popup, and a long press starts a drag that carries the child. Tapping a category in the grid
 * loads the contents tagged with all three categories and hands them to the parent
 * CaseStudiesMainFragment's details grid. A search restarts a content loader whose results replace
 * the grid's adapter.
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
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.valvanex.android.R;
import com.valvanex.android.io.QueryCategories;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.adapters.CaseStudiesPhoneAdapter;
import com.valvanex.android.ui.phone.interfaces.ContentTypeProvider;
import com.valvanex.android.ui.phone.interfaces.DragAndDropReactor;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.interfaces.SearchablePhone;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.UserUtils;

import java.security.InvalidParameterException;

/**
 * The host activity is cast to MainActivityPhone, MyLibraryManager, DragAndDropReactor and
 * ContentTypeProvider, so it must implement all of them. mLeftCategoryId and isFragmentViewCreated
 * are inherited fields.
 */
public class CaseStudiesContentFragment extends PhoneBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ISearchable, SearchablePhone, IDPActions, ITutorial {

    // Log tag.
    private static final String TAG = "CaseStudiesContentFragment";

    // Title of this fragment.
    private String title;
    /**
     * Top-level category id, used as the first tag filter in both content queries. setUpMyLibrary
     * calls equals on it, so it must be non-null by the time the view is created.
     */
    private String topCategory;

    // Used for limiting search by the filter.
    private static final String CATEGORY = "case_study";
    /**
     * onCreateLoader overwrites this with SearchReceiver.currentQuery, so the text that actually
     * filters a query comes from there. While it is null, no title or description clause is added.
     */
    private String mSearchFilter;

    // ExpandableListView for list view content.
    private ExpandableListView expandableListViewCaseStudies;
    // GridView for grid view content.
    private GridView gridViewCaseStudies;

    // LONG click listener for children
    private AdapterView.OnItemLongClickListener mOnLongChildClick =
            new AdapterView.OnItemLongClickListener(){

                // Long press on a row; it only acts on child rows of the expandable list.
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    boolean handled = false;
                    // The flat position counts group and child rows together, so it is converted
                    // to a packed value that encodes the row type, the group and the child.
                    long packedPosition = expandableListViewCaseStudies.getExpandableListPosition(position);

                    // Group rows fall through and return false, which leaves the long press to the
                    // default handling, such as the view's context menu.
                    if(ExpandableListView.getPackedPositionType(packedPosition) ==
                            ExpandableListView.PACKED_POSITION_TYPE_CHILD){
                        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                        LogUtils.LOGE(TAG, "[On child long click][Group position]: " + groupPosition + " [Child position]: " + childPosition);
                        ((DragAndDropReactor) CaseStudiesContentFragment.this.getActivity()).reactOnDragEvent();
                        // Create a DragShadowBuilder from the view that was clicked.
                        ClipData data = ClipData.newPlainText("", "");
                        // Keeps the pressed row highlighted while the drag runs.
                        view.setSelected(true);

                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                                view);

                        // The ClipData is empty, so drop targets must read the dragged child from
                        // the local state, the third argument. Flags are 0.
                        view.startDrag(data, shadowBuilder, caseStudiesContentAdapter.getListAdapter()
                                                            .getChild(groupPosition, childPosition),
                                       0);
                        handled = true;
                    }
                    return handled;
                }
            };
    // Click listener for children
    private ExpandableListView.OnChildClickListener mOnChildClickListener =
            new ExpandableListView.OnChildClickListener(){

                // The child object is cast to a String content id, as in the drag above. The
                // method returns true even when the id is null, so the click is always consumed.
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view,
                                            int groupPosition, int childPosition, long id){
                    String contentId = (String)caseStudiesContentAdapter.getListAdapter().getChild(groupPosition,
                            childPosition);
                    if(contentId != null){
                        ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForContent(contentId, false, PopupHandler.ContentType.EPUB);
                        ((MainActivityPhone) getActivity()).mPopupHandler.showPopup();
                    }
                    return true;
                }
            };
    // Content adapter.
    private ContentAdapter contentAdapter;

    /**
     * Parent fragment that owns mGridContentAdapter and showDetailsGrid, both used by the details
     * loader. It is set by the factory, or from getParentFragment when the system re-creates this
     * fragment.
     */
    private CaseStudiesMainFragment mCaseStudiesMainFragment;

    /**
     * Loader ids must be distinct within this fragment's LoaderManager. onCreateLoader throws for
     * any other id.
     */
    private static final int LOADER_CATEGORIES = 2;

    private static final int LOADER_CONTENT = 3;

    private static final int LOADER_DETAILS_CONTENT = 4;

    // Adapter for the list and grid views.
    private CaseStudiesPhoneAdapter caseStudiesContentAdapter;

    /**
     * Grid item that was tapped last; it is the third tag filter of the details query. It must be
     * set before restartLoader, because onCreateLoader reads it.
     */
    private String mDetailsContentCategory;

    /**
     * The system re-creates the fragment through this constructor; the values then come back from
     * the arguments and the parent fragment in onCreate.
     */
    public CaseStudiesContentFragment() {
    }

    /**
     * Constructor that sets title and categoryId to the instance ancestor, and keeps the plain
     * values in the arguments.
     *
     * @param title Title of this fragment.
     * @param categoryId Category ID of the Cursor.
     */
    private CaseStudiesContentFragment(
            final String title, String topCategory, final String categoryId, CaseStudiesMainFragment mainFragment){
        // Fields are set directly so that a new instance works at once. The arguments hold the
        // String values, so a re-created instance can restore them in onCreate.
        this.topCategory = topCategory;
        this.title = title;
        this.mLeftCategoryId = categoryId;
        mCaseStudiesMainFragment = mainFragment;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("top_category", topCategory);
        args.putString("category_id", categoryId);
        setArguments(args);
    }

    public String getTopCategory(){
        return topCategory;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Static method that creates an instance of this fragment with the values given by the caller
     * and returns it for display.
     *
     * @param title Title of the category.
     * @param categoryId Category ID of the Cursor.
     *
     * @return the new fragment.
     */
    public static CaseStudiesContentFragment getCaseStudiesFragment(
            final String title, String topCategory, final String categoryId, CaseStudiesMainFragment mainFragment){
        // Callers use this factory because the constructor that takes values is private.
        return new CaseStudiesContentFragment(title, topCategory, categoryId, mainFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null main fragment means the no-argument constructor ran. The cast requires the parent
        // fragment to be a CaseStudiesMainFragment.
        if (mCaseStudiesMainFragment == null) {
            // Re-created by the system: the main fragment is the parent that holds the pager.
            title = getArguments().getString("title");
            topCategory = getArguments().getString("top_category");
            mLeftCategoryId = getArguments().getString("category_id");
            mCaseStudiesMainFragment = (CaseStudiesMainFragment) getParentFragment();
        }
        // Without this call, onOptionsItemSelected would not be called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MyLibraryManager)getActivity()).myLibrarySetVisible(true);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_case_studies_phone_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Get grid view and list view.
        this.gridViewCaseStudies = (GridView) view.findViewById(R.id.contentGridViewPhone);

        this.expandableListViewCaseStudies = (ExpandableListView)view.findViewById(R.id.case_studies_content_expandable_list);
        this.expandableListViewCaseStudies.setOnChildClickListener(mOnChildClickListener);
        this.expandableListViewCaseStudies.setOnItemLongClickListener(mOnLongChildClick);
        // Any value other than 1, such as UserUtils.TYPE_GRID, shows the grid.
        int type = UserUtils.getContentType();
        // Show the layout for the current content type.
        if(type == 1){
            this.gridViewCaseStudies.setVisibility(View.GONE);
            this.expandableListViewCaseStudies.setVisibility(View.VISIBLE);
        }
        else{
            this.gridViewCaseStudies.setVisibility(View.VISIBLE);
            this.expandableListViewCaseStudies.setVisibility(View.GONE);
        }

        // The adapter starts with no cursor; the categories arrive in onLoadFinished.
        // contentAdapter is created here so that the non-null check in the LOADER_CONTENT branch
        // passes later.
        caseStudiesContentAdapter = new CaseStudiesPhoneAdapter(getActivity(), type, null);
        contentAdapter = new ContentAdapter(getActivity(), type);
        caseStudiesContentAdapter.setmTopCategory(getTopCategory());
        // The left category handed to the adapter is the title, not mLeftCategoryId.
        caseStudiesContentAdapter.setmLeftCategory(title);

        this.gridViewCaseStudies.setAdapter(caseStudiesContentAdapter.getGridAdapter());
        this.gridViewCaseStudies.setOnItemClickListener(gridViewItemClickListener);

        this.expandableListViewCaseStudies.setAdapter(caseStudiesContentAdapter.getListAdapter());

        // restartLoader, unlike initLoader, runs the categories query again each time the view is
        // created.
        getLoaderManager().restartLoader(LOADER_CATEGORIES, null, this);

        setUpMyLibrary(topCategory);

        // Set last, because onSearch checks this flag before it restarts the content loader.
        isFragmentViewCreated = true;
    }

    private void setUpMyLibrary(String topId){
        // All three branches make the library visible, so the result is the same for any non-null
        // id.
        if (topId.equals("jobs")) {
            ((MyLibraryManager)getActivity()).myLibrarySetVisible(true);
        } else if (topId.equals("news")) {
            ((MyLibraryManager)getActivity()).myLibrarySetVisible(true);
        } else {
            ((MyLibraryManager)getActivity()).myLibrarySetVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item refreshes the layout. Returning false lets the activity and other
        // fragments handle the item as well.
        updateView();
        return false;
    }

    // Click listener.
    public AdapterView.OnItemClickListener gridViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // After a search the grid shows items from contentAdapter: the tapped item opens, as a
            // list child does.
            if (adapterView.getAdapter() == contentAdapter) {
                ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForContent((String) contentAdapter.getItem(position), false, PopupHandler.ContentType.EPUB);
                ((MainActivityPhone) getActivity()).mPopupHandler.showPopup();
                return;
            }
            // Otherwise the grid holds the category adapter and the item is a category. A null
            // item loads nothing.
            mDetailsContentCategory = caseStudiesContentAdapter.getGridAdapter().getItem(position);
            if (mDetailsContentCategory != null) {
                getLoaderManager().restartLoader(LOADER_DETAILS_CONTENT, null, CaseStudiesContentFragment.this);
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for the content loaders when any value they filter on is null.
        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_CATEGORIES:
                // Level-2 case_study categories whose parent is mLeftCategoryId, in priority
                // order; they fill the list groups and the grid.
                loader = new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?",
                        new String[]{CATEGORY, "2", mLeftCategoryId},
                        "categories.priority ASC");
                break;
            case LOADER_CONTENT:
                if (getTopCategory() != null && title != null) {
                    // LIKE with % on both sides matches substrings. For example, top "jobs" and
                    // title "Cardio" give "%jobs%" and "%Cardio%", which also match tags such as
                    // "Cardiology".
                    String selection = "tags LIKE ? AND tags LIKE ?";
                    String[] selectionArgs = {"%" + getTopCategory() + "%", "%" + title + "%"};
                    mSearchFilter = SearchReceiver.currentQuery;
                    // If there is a search filter, limit selection and selection args.
                    if(mSearchFilter != null){
                        // With the query "valve", "%valve%" is added twice, once for title and
                        // once for description; the arguments must stay in placeholder order.
                        selection = selection + " AND (title LIKE ? OR description LIKE ?)";
                        selectionArgs = new String[]{"%" + getTopCategory() + "%", "%" + title + "%",
                                "%" + mSearchFilter + "%", "%" + mSearchFilter + "%"};
                    }
                    // Create cursor loader.
                    loader = new CursorLoader(getActivity(),
                            ValvanexContract.Contents.CONTENT_URI,
                            QueryContents.PROJECTION,
                            selection,
                            selectionArgs,
                            "contents._id ASC");
                }
                break;
            case LOADER_DETAILS_CONTENT:
                // Same pattern as LOADER_CONTENT, plus the tapped grid item as a third tag that
                // must also match.
                if (topCategory != null && title != null && mDetailsContentCategory != null) {
                    String selection = "tags LIKE ? AND tags LIKE ? AND tags LIKE ?";
                    String[] selectionArgs = {"%" + topCategory + "%", "%" + title + "%",
                            "%" + mDetailsContentCategory + "%"};
                    mSearchFilter = SearchReceiver.currentQuery;
                    // If there is a search filter, limit selection and selection args.
                    if (mSearchFilter != null) {
                        selection = selection + " AND (title LIKE ? OR description LIKE ?)";
                        selectionArgs = new String[]{"%" + topCategory + "%", "%" + title + "%",
                                "%" + mDetailsContentCategory + "%", "%" + mSearchFilter + "%",
                                "%" + mSearchFilter + "%"};
                    }
                    // Create cursor loader.
                    loader = new CursorLoader(getActivity(),
                            ValvanexContract.Contents.CONTENT_URI,
                            QueryContents.PROJECTION,
                            selection,
                            selectionArgs,
                            "contents._id ASC");
                }
                break;

            default:
                throw new InvalidParameterException("Loader id does not exist");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A null cursor is ignored and the views keep their current data.
        if(cursor != null){
            switch (loader.getId()){
                case LOADER_CATEGORIES:
                    LogUtils.LOGE(TAG, "Categories loaded: " + cursor.getCount());
                    caseStudiesContentAdapter.changeCursor(cursor);
                    break;
                case LOADER_CONTENT:
                    if (contentAdapter != null) {
                        // A new ContentAdapter is built for each result, with the current content
                        // type. The grid click listener identifies search results by comparing the
                        // grid's adapter with this field, so the field must be the adapter set on
                        // the grid.
                        contentAdapter = null;
                        contentAdapter = new ContentAdapter(getActivity(), UserUtils.getContentType());
                        contentAdapter.changeCursor(cursor);
                        gridViewCaseStudies.setAdapter(contentAdapter);
                    }
                    break;
                case LOADER_DETAILS_CONTENT:
                    // The results are shown in the parent's grid, not in this fragment. If the
                    // parent has no adapter yet, they are dropped.
                    if (mCaseStudiesMainFragment.mGridContentAdapter != null) {
                        mCaseStudiesMainFragment.mGridContentAdapter.changeCursor(cursor);
                        mCaseStudiesMainFragment.mGridContentAdapter.notifyDataSetChanged();
                        mCaseStudiesMainFragment.showDetailsGrid();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Empty: searches reach this fragment through onNewSearchQuery and onSearch instead.
     */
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
        // Always returns 0.
        return 0;
    }

    @Override
    public void onNewSearchQuery(String query) {
        // Passes the query on to onSearch after the base handling.
        super.onNewSearchQuery(query);

        onSearch(query);
    }

    @Override
    public void onSearch(String q) {
        // A non-null query restarts the content loader, whose results replace the grid adapter. A
        // null query puts the category grid adapter back, using the same type rule as
        // onViewCreated.
        if (this.isFragmentViewCreated && q != null) {
            this.mSearchFilter = q;
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        } else {
            if (getActivity() != null) {
                int type = UserUtils.getContentType();
                // Show the layout for the current content type.
                if(type == 1){
                    this.gridViewCaseStudies.setVisibility(View.GONE);
                    this.gridViewCaseStudies.setAdapter(caseStudiesContentAdapter.getGridAdapter());
                    this.expandableListViewCaseStudies.setVisibility(View.VISIBLE);
                }
                else{
                    this.gridViewCaseStudies.setVisibility(View.VISIBLE);
                    this.gridViewCaseStudies.setAdapter(caseStudiesContentAdapter.getGridAdapter());
                    this.expandableListViewCaseStudies.setVisibility(View.GONE);
                }
            }
        }
    }

    //update view after change view type
    public void updateView() {

        // The type comes from the activity through ContentTypeProvider, while onViewCreated and
        // onSearch read UserUtils.getContentType.
        int type = (((ContentTypeProvider) getActivity()).getContentType());

        // Show the contentType layout based on the menu item.
        caseStudiesContentAdapter.setContentType(type);
        switch (type) {
            case 1:
                this.gridViewCaseStudies.setVisibility(View.GONE);
                this.expandableListViewCaseStudies.setVisibility(View.VISIBLE);
                // The adapter is set again, so the view refreshes after setContentType changed it.
                this.expandableListViewCaseStudies.setAdapter(caseStudiesContentAdapter.getListAdapter());
                caseStudiesContentAdapter.getListAdapter().notifyDataSetChanged();

                break;
            case UserUtils.TYPE_GRID:
                this.gridViewCaseStudies.setVisibility(View.VISIBLE);
                this.expandableListViewCaseStudies.setVisibility(View.GONE);
                // Setting the category grid adapter also replaces any search-result adapter that
                // was on the grid.
                this.gridViewCaseStudies.setAdapter(caseStudiesContentAdapter.getGridAdapter());
                caseStudiesContentAdapter.getGridAdapter().notifyDataSetChanged();
                break;
            // For any other type the visibility of both views is left as it was, although the
            // adapter already holds the new type.
            default:
                break;
        }
    }

}
