/*
 * Shows the news contents whose tags match both a top category and this page's title, as a one- or
 * two-column grid, and lets the user open or drag them. The factory or the stored arguments supply
 * the title and top category, onViewCreated builds the adapter and starts the cursor loader, and
 * onLoadFinished hands each cursor to the adapter. A content observer on the categories URI,
 * registered while the fragment is attached, forces the loader to run again. Search queries
 * restart the loader, and menu selections rebuild the adapter. Clicks go to the activity's popup
 * handler; long clicks start a drag that carries the adapter item.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.ContentTypeProvider;
import com.valvanex.android.ui.phone.interfaces.DragAndDropReactor;
import com.valvanex.android.ui.phone.interfaces.SearchablePhone;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.UserUtils;

import java.security.InvalidParameterException;

public class FlashReportsContentFragment extends PhoneBaseFragment implements
                                                                   LoaderManager.LoaderCallbacks<Cursor>, ISearchable, SearchablePhone, IDPActions, ITutorial {

    /**
     * Id of the one loader this fragment runs; onCreateLoader throws for any other id.
     */
    private static final int              LOADER_CONTENT = 3;
    /**
     * Value matched against content_category, so only news contents are listed.
     */
    private static final String           CATEGORY       = "news";
    private String                        topCategory;
    /**
     * Replaced in updateView; the listeners read this field at click time, so they always use the
     * current adapter.
     */
    private ContentAdapter                contentAdapter;
    private GridView           gridView;
    /**
     * Set from SearchReceiver.currentQuery each time the loader is created; null means no text
     * filter.
     */
    private String             mSearchFilter          = null;

    /**
     * Tells the activity a drag is starting, then drags the item with an empty clip. The item view
     * must be a ViewGroup, because its first child gives the drag shadow. The adapter item at the
     * position travels as the drag's local state, and returning true consumes the long click so no
     * plain click follows.
     */
    private AdapterView.OnItemLongClickListener mContentLongItemClickListener = new AdapterView.OnItemLongClickListener() {

                                                                      @Override
                                                                      public boolean onItemLongClick(AdapterView<?> parent, View v,
                                                                                             int position, long id) {
                                                                          ((DragAndDropReactor)getActivity()).reactOnDragEvent();

                                                                          ClipData data = ClipData.newPlainText("", "");
                                                                          View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                                                                              ((ViewGroup)v).getChildAt(0));
                                                                          v.startDrag(data, shadowBuilder, contentAdapter.getItem(position),
                                                                                  0);
                                                                          return true;
                                                                      }
                                                                  };

    private AdapterView.OnItemClickListener     mContentItemClickListener     = new AdapterView.OnItemClickListener() {

                                                                      @Override
                                                                      public void onItemClick(AdapterView<?> parent, View v, int pos,
                                                                                              long id) {
                                                                          // The adapter item is taken as the content id
                                                                          // string. A null item opens nothing; otherwise the
                                                                          // popup is filled for that id as an EPUB and then
                                                                          // shown.
                                                                          String contentId = (String)contentAdapter.getItem(pos);
                                                                          if (contentId != null) {
                                                                              ((MainActivityPhone)getActivity()).mPopupHandler.updatePopupForContent(
                                                                                      contentId, false, PopupHandler.ContentType.EPUB);
                                                                              ((MainActivityPhone)getActivity()).mPopupHandler.showPopup();
                                                                          }
                                                                      }
                                                                  };

    /**
     * The Handler is created when the fragment is constructed, so changes are delivered on that
     * thread's looper.
     */
    private ContentObserver         mObserver                     = new ContentObserver(new Handler()) {
                                                                      @Override
                                                                      public void onChange(boolean selfChange) {
                                                                          // Changes can arrive after detach or before the
                                                                          // loader exists, and both cases are skipped.
                                                                          // forceLoad reruns the current query, including any
                                                                          // search text it was built with.
                                                                          if (getActivity() != null) {
                                                                              Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_CONTENT);
                                                                              if (loader != null) {
                                                                                  loader.forceLoad();
                                                                              }
                                                                          }
                                                                      }
                                                                  };

    /**
     * The system re-creates the fragment through this constructor; the title and top category
     * then come back from the arguments in onCreate.
     */
    public FlashReportsContentFragment() {
    }

    /**
     * Private, so instances come only from getFlashReportsFragment; the title and top category
     * are kept in the arguments as well.
     */
    private FlashReportsContentFragment(String title, String topCategory) {
        // The keys "title" and "top_category" must match those read back in onCreate.
        this.topCategory = topCategory;
        this.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("top_category", topCategory);
        setArguments(args);
    }

    public String getTopCategory() {
        return topCategory;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Factory for new pages; the arguments it stores let the system rebuild the fragment through
     * the public constructor.
     */
    public static FlashReportsContentFragment getFlashReportsFragment(String title, String topCategory) {
        return new FlashReportsContentFragment(title,
                topCategory);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take precedence over the fields, so a fragment recreated by the system gets
        // back its title and top category. Without arguments, both keep the values the constructor
        // set.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            topCategory = getArguments().getString("top_category");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_swipe_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the view as ready, so onSearch may restart the loader from now on.
        isFragmentViewCreated = true;
        gridView = (GridView)view.findViewById(R.id.contentGridViewPhone);
        // The tab strip is looked up in the activity's layout, not in this fragment's view.
        valvanexTabsHolder =(PagerSlidingTabStrip)getActivity().findViewById(R.id.tabs);
        // 1 is the list view type, anything else shows a two-column grid
        int type = UserUtils.getContentType();
        if(type == 1){
            gridView.setNumColumns(1);
        }
        else{
            gridView.setNumColumns(2);
        }
        // The adapter is given the layout type at construction; updateView builds a new adapter
        // when the type changes.
        contentAdapter = new ContentAdapter(getActivity(), type);
        gridView.setAdapter(contentAdapter);
        
        // restartLoader, unlike initLoader, drops any loader kept from an earlier view, so the
        // query is rebuilt with the current search text.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        gridView.setOnItemClickListener(mContentItemClickListener);
        gridView.setOnItemLongClickListener(mContentLongItemClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Passing true also reports changes to URIs below the categories URI. onDetach unregisters
        // the same observer, so it is registered only while the fragment is attached.
        activity.getContentResolver().registerContentObserver(
                ValvanexContract.Categories.CONTENT_URI, true,mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /*
     * @see
     * android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem
     * )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item rebuilds the layout; returning false leaves the item to other handlers as
        // well.
        updateView();
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_CONTENT:
                // Without a top category or a title, no loader is created and null is returned.
                if (getTopCategory() != null && title != null) {

                    mSearchFilter = SearchReceiver.currentQuery;
                    // Example: top category Europe and title Energy give the arguments news,
                    // %Europe%, %Energy%, so tags must contain both words as substrings.
                    String selection = "content_category=? AND tags LIKE ? AND tags LIKE ?";
                    String[] selectionArgs = { 
                                              CATEGORY,
                                              "%" + getTopCategory() + "%",
                                              "%" + title + "%" };

                    // A search text adds a match on title or description. With the text oil, the
                    // two extra arguments are both %oil%, and the array is rebuilt so the five
                    // values stay in placeholder order.
                    if (mSearchFilter != null) {
                        selection += " AND (title LIKE ? OR description LIKE ?)";

                        selectionArgs = new String[] {  CATEGORY,
                                                      "%" + getTopCategory() + "%",
                                                      "%" + title + "%",
                                                      "%" + mSearchFilter + "%",
                                                      "%" + mSearchFilter + "%" };
                    }

                    // Rows come back ordered by contents._id, ascending.
                    loader = new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                            QueryContents.PROJECTION, selection, selectionArgs,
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
        switch (loader.getId()) {
            case LOADER_CONTENT: {
                // A null cursor leaves the current list on screen.
                if (cursor != null) {
                    contentAdapter.changeCursor(cursor);
                    contentAdapter.notifyDataSetChanged();
                }
            }
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public View getCurrentTutorialView() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void onSearch(String q) {
        // Queries that arrive before onViewCreated are dropped; the loader started there reads the
        // current query itself.
        if (isFragmentViewCreated) {
            mSearchFilter = q;
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        }
    }

    @Override
    public void onNewSearchQuery(String query) {
        super.onNewSearchQuery(query);
        onSearch(query);
    }

    @Override
    public void search(String q) {
    }

    @Override
    public void hideDescriptionPanel() {
    }

    public void updateView(){

        // The activity must implement ContentTypeProvider, or this cast fails.
        int type = ((ContentTypeProvider)getActivity()).getContentType();

        // 1 is the list view type, 2 the grid view type
        switch (type) {
        case 1:
            gridView.setNumColumns(1);            
            break;
        case UserUtils.TYPE_GRID:
            gridView.setNumColumns(2);  
            break;
        default:
            // Any other type leaves the columns and the adapter unchanged.
            return;
        }

        // The current cursor moves to a new adapter built for the new type, so the data shows in
        // the new layout without a reload.
        Cursor cursor = contentAdapter.getCursor();
        contentAdapter = new ContentAdapter(getActivity(), type);	       
        contentAdapter.changeCursor(cursor);
        gridView.setAdapter(contentAdapter);			    	
        contentAdapter.notifyDataSetChanged();
    }
}
