/*
 * Runs the thought-leadership section: an action-bar spinner of the "leadership" top categories
 * and a tabbed pager whose tabs are the chosen category's child categories. Loading runs as a
 * chain: onViewCreated starts the top-category loader, whose result fills the shared
 * categoryHolders list and builds the spinner. Selecting a spinner item stores mTopCategoryId and
 * mTopCategory and restarts the left-category loader. That result replaces the pager adapter with
 * one page per child category name. The pager, tab strip, category list and loader-callback fields
 * come from PhoneBaseFragment, and search mode turns the spinner on or off.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.io.QueryCategories;
import com.valvanex.android.phone.models.NavigationDrawerOptions;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.adapters.ValvanexStateViewPagerAdapter;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.interfaces.SpinnerOptionsGenerationStrategy;
import com.valvanex.android.ui.phone.models.CategoryHolder;
import com.valvanex.android.ui.phone.spinners.adapters.CustomSpinnerAdapter;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISharable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class ThoughtLeadershipMainFragment extends PhoneBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SpinnerOptionsGenerationStrategy, IDPActions, ISharable, ITutorial {

    /**
     * Null until the first child-category load, so the view-switch menu handler checks it.
     */
    private ValvanexStateViewPagerAdapter leadershipAdapter;
    /**
     * Kept so changeViewPagerAdapterData can look up the pager again from the current view.
     */
    private View inflatedView;

    /**
     * Value matched against the category column in every category query.
     */
    private static final String CATEGORY = "leadership";
    private Spinner mSpinner;

    public ThoughtLeadershipMainFragment(){}



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner's anonymous listener restarts loaders through this field, not through the
        // outer fragment.
        this.loaderCallbacks = this;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_thought_leadership, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(leadershipAdapter != null && (item.getItemId() == R.id.action_switch_view_grid || item.getItemId() == R.id.action_switch_view_list)) {
            // Each pager page rebuilds for the new grid/list mode when the adapter signals a data
            // change; before the child categories load there are no pages yet.
            leadershipAdapter.notifyDataSetChanged();
        }

        // The base class also handles the item after the pager refresh.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
         this.inflatedView = view;

        valvanexViewPager = (ViewPager) view.findViewById(R.id.pagerLeadership);
        // Clears any pages left in the pager before a new adapter is set.
        valvanexViewPager.removeAllViews();
        valvanexViewPager.setOffscreenPageLimit(0);

        // The tab strip is bound to the pager only once an adapter exists, in
        // changeViewPagerAdapterData.
        valvanexTabsHolder = (PagerSlidingTabStrip) view.findViewById(R.id.tabsLeadership);

        UIUtils.configureTabStrip(valvanexTabsHolder, R.dimen.thought_leadership_tabs_padding);

        ((MyLibraryManager)getActivity()).myLibrarySetVisible(true);
        ((MenuOptionsManager)getActivity()). setGridListMenuOptionsVisibility(true);

        // The fragment's own LoaderManager, so its loaders end with the fragment and ids 0 to 2
        // are not shared with other fragments of the activity.
        getLoaderManager().restartLoader(LOADER_TOP_CAT, null, this);

        // The tutorial is keyed by this class's simple name.
        Utils.showPhoneTutorial( (MainActivityPhone) getActivity(), getClass().getSimpleName());
    }



    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        switch (id) {
            // Level 0 rows are the top categories, listed by priority.
            case LOADER_TOP_CAT:
                loader = new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION,
                        "category=? AND level=?",
                        new String[]{ThoughtLeadershipMainFragment.CATEGORY, "0"},
                        "categories.priority ASC");
                break;

            // Level 1 children of the top category picked in the spinner; mTopCategoryId must be
            // set before this loader is restarted.
            case LOADER_LEFT_CAT:
                loader = new CursorLoader(getActivity(),

                        ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?",
                        new String[]{ThoughtLeadershipMainFragment.CATEGORY, "1", mTopCategoryId},
                        "categories.priority ASC");
          break;
            // Level 2 children of mLeftCategoryId, with the same priority ordering.
            case LOADER_CATEGORIES:
                loader = new CursorLoader(getActivity(),

                        ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?",
                        new String[]{ThoughtLeadershipMainFragment.CATEGORY, "2", mLeftCategoryId},
                        "categories.priority ASC");
                break;
            default:
                throw new InvalidParameterException("Loader id does not exist");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case LOADER_TOP_CAT:         // Cursor here is the top categories.

                // The shared list is cleared and refilled in place, so anything holding it sees
                // the new categories.
                categoryHolders.clear();
                categoryHolders.addAll(generateCategoriesForSpinner(cursor));
                // Rebuilds the action-bar spinner each time the top categories load.
                generateSpinnerOptionsThoughtLeadershipCategory();


                break;
            case LOADER_LEFT_CAT:           // Cursor here is the left categories data.

                if(cursor != null) {
                    List<CategoryHolder> leftCategories = generateCategoriesForSpinner(cursor);
                    // The tab titles keep the loader's priority order.
                    changeViewPagerAdapterData(mTopCategory, getSpinnerOptionsFromCategories(leftCategories));
                }
                break;
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Index i of the result is the name of categories.get(i), so labels stay aligned with holders.
     */
    private String[] getSpinnerOptionsFromCategories(List<CategoryHolder> categories){

        List<String> categoriesNames = new ArrayList<>();

        for (CategoryHolder holder : categories) {
            categoriesNames.add(holder.name);
        }
        return categoriesNames.toArray(new String[categoriesNames.size()]);
    }

    private void changeViewPagerAdapterData(String topCategory, String[] titles) {

        // On a reload after the first one, the pager is looked up again and the offscreen limit
        // set to 1, so one page on each side of the current tab stays loaded.
        if(leadershipAdapter != null) {
            valvanexViewPager = (ViewPager) inflatedView.findViewById(R.id.pagerLeadership);
            valvanexViewPager.setOffscreenPageLimit(1);
        }

        // A new adapter on the child fragment manager replaces the old one on each call, so the
        // page fragments are nested under this fragment.
        leadershipAdapter = new ValvanexStateViewPagerAdapter(getChildFragmentManager());
        leadershipAdapter.setTopCategory(topCategory);
        leadershipAdapter.setTitles(titles);
        leadershipAdapter.setType(NavigationDrawerOptions.THOUGHT_LEADERSHIP);

        valvanexViewPager.setAdapter(leadershipAdapter);
        // Binding after setAdapter lets the tab strip read the new page titles;
        // notifyDataSetChanged then redraws the tabs.
        valvanexTabsHolder.setViewPager(valvanexViewPager);
        valvanexTabsHolder.notifyDataSetChanged();
    }


    /**
     * Reads from the cursor's current position onward, so a fresh cursor positioned before its
     * first row yields every row.
     */
    private List<CategoryHolder> generateCategoriesForSpinner(Cursor cursor) {

        List<CategoryHolder> topCategories = new ArrayList<>();

        while (cursor.moveToNext()) {
            CategoryHolder catHolder = new CategoryHolder();
            // Column 1 is the id and column 3 the name in the projection; a row with id "7" and
            // name "Energy" becomes a holder with those two values.
            catHolder.id = cursor.getString(1);
            catHolder.name = cursor.getString(3);
            topCategories.add(catHolder);
        }

        return topCategories;
    }

    @Override
    public void generateSpinnerOptionsThoughtLeadershipCategory() {


        // Each call inflates a new custom view and puts it in place of the action bar's earlier
        // one.
        View customView = addCustomViewToActionBar(R.layout.thought_leadership_custom_actionbar_view_phone);
        mSpinner = (Spinner)customView.findViewById(R.id.spinnerThoughtLeadership);

        String[] thoughtLeadershipOptions = getSpinnerOptionsFromCategories(categoryHolders);
        // The options array is built from categoryHolders, so the labels line up with the holders
        // by position.
        final CustomSpinnerAdapter thoughtLeadershipCustomSpinnerAdapter = new CustomSpinnerAdapter(getActivity(),R.layout.custom_spinner_item,categoryHolders, thoughtLeadershipOptions);
        thoughtLeadershipCustomSpinnerAdapter.setTopCategory(Constants.THOUGHT_LEADERSHIP_TOP_CATEGORY);
        thoughtLeadershipCustomSpinnerAdapter.setItemOptions(thoughtLeadershipOptions);

        mSpinner.setAdapter(thoughtLeadershipCustomSpinnerAdapter);

        mSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, long id) {

                        // Clears the base class's adapter before a new top category is loaded.
                        if (adapter != null) adapter.clearAll();

                        final ImageView spinnerItemImageView = (ImageView) view.findViewById(R.id.spinnerItemImage);
                        spinnerItemImageView.setVisibility(View.GONE);



                        final TextView spinnerItemTextView = (TextView) view.findViewById(R.id.spinerItemText);
                        String spinnerItemTextSelection    = spinnerItemTextView.getText().toString();

                        // The category id comes from the tag on the item's text view, and the
                        // visible text becomes mTopCategory.
                        mTopCategoryId  = (String) spinnerItemTextView.getTag();
                        mTopCategory    = spinnerItemTextSelection;

                        // Restarts the child-category query for the newly chosen id; its result
                        // replaces the pager adapter.
                        getLoaderManager().restartLoader(LOADER_LEFT_CAT, null, loaderCallbacks);

                        //////////////////////////////////////
                        // Set the item spinner text view & set the selected item
                        /////////////////////////////////////

                        spinnerItemTextView.setText("TL - " + spinnerItemTextSelection);
                        spinnerItemTextView.setSingleLine();
                        spinnerItemTextView.setTextColor(0xff0a84d0);


                        //////////////////////////////////////
                        // Indicate the selected spinner item
                        /////////////////////////////////////

                        thoughtLeadershipCustomSpinnerAdapter.resetItemsStatesValues();
                        // All flags are reset first, so only this position stays marked.
                        thoughtLeadershipCustomSpinnerAdapter.getItemSelectedStatesValues()[position]=true;

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
    }



    /**
     * Turns off the action bar's title, turns on up navigation, and shows the inflated layout as
     * its custom view.
     */
    private View addCustomViewToActionBar(int layoutId){
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the action bar becomes its parent through setCustomView.
        View v = inflater.inflate(layoutId, null);
        actionBar.setCustomView(v);
        return v;
    }

    @Override
    protected PagerAdapter getAdapter() {
        // Gives the base class the current pager adapter, which is null before the first
        // child-category load.
        return leadershipAdapter;
    }


    @Override
    public String getShareText() {
        return null;
    }


    @Override
    public View getCurrentTutorialView() {
        // A new tutorial view is inflated on each call.
        return LayoutInflater.from(getActivity()).inflate(R.layout.tutorial_tl_phone, null);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void hideDescriptionPanel() {
        // Do Nothing Here.
    }



    @Override
    public void onSearchModeChanged(int searchMode) {
        super.onSearchModeChanged(searchMode);
        // search mode 2 means a search is active
        mSpinner.setEnabled(searchMode != 2);
        // The spinner is disabled and unclickable only while the search mode is 2, and both are
        // turned back on for any other mode.
        mSpinner.setClickable(searchMode != 2);
    }


}
