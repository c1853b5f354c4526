/*
 * Shows a three-level library browser: a loader for top categories fills a row of toggle buttons.
 * Picking one restarts the left-category loader, and picking a left category (the first one by
 * default) restarts the content loader, whose cursor fills the center grid. The chosen names and
 * ids sit in fields (contentCol, contentColId, contentRow, mSearchFilter) that onCreateLoader
 * reads to build its selections, so they are set before each loader restart. Tapping an item
 * slides up a popup for reading, saving and sharing, and a long press starts a drag into the
 * drawer. A download receiver registered in onAttach draws progress on grid cells, and an inner
 * tutorial view places its hints from the live views' window positions.
 */
package com.valvanex.android.ui.tablet.fragments;

import static com.valvanex.android.utils.LogUtils.LOGE;
import static com.valvanex.android.utils.LogUtils.LOGI;
import static com.valvanex.android.utils.LogUtils.LOGW;
import static com.valvanex.android.utils.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryCategories;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract.Categories;
import com.valvanex.android.provider.ValvanexContract.Contents;
import com.valvanex.android.sync.download.EpubDownloadReceiver;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.AnimationUtils;
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;

/**
 * Fragment for Library section. Displays top and left categories and
 * contents in a grid view and its popup view.
 */
public class LibraryFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ISearchable, ISharable,
		IDPActions, ITutorial {
	private static final String TAG = makeLogTag(LibraryFragment.class);

	/**
	 * Category value passed as the first selection argument of the top, left and content loaders
	 * alike.
	 */
	private static final String CATEGORY = "leadership";

	/**
	 * Ids that onCreateLoader and onLoadFinished switch on; onCreateLoader throws
	 * InvalidParameterException for any other id.
	 */
	private static final int LOADER_TOP_CAT = 0;
	private static final int LOADER_LEFT_CAT = 1;
	private static final int LOADER_CONTENT = 2;

	/**
	 * Pixel offset read from resources in onCreate and handed to the drawer when a long press
	 * opens it for dropping.
	 */
	private int mDropOffset = 0; // Drop drawer offset

	// Top categories
	private LinearLayout mTopCategories;
	// UI interaction elements
	/** List/Grid view chooser. */
	private RadioGroup mFilterGroup;
	/** Left side categories grid view */
	private GridView mLeftCategories;
	/** Content items grid view (center) */
	private GridView mContentGrid;
	/** Adapter for left categories grid view */
	private CategoriesAdapter mCategoriesAdapter;
	/** Adapter for content grid view */
	private ContentAdapter mContentAdapter;
	/** Popup view */
	private View mPopup;
	/** Top and left categories column id and name */
	private String contentCol, contentColId;
	/**
	 * Name of the chosen left category, matched as a substring of content tags; set by a
	 * left-category click or, after the left loader finishes, from its first row. contentCol and
	 * contentColId hold the chosen top button's name and id tags, and contentColId becomes the
	 * left query's id_parent.
	 */
	private String contentRow;
	/** Current search filter applied to content titles */
	private String mSearchFilter = null;
	// Content type (list/grid)
	private int mType;

	// Observer reloading top categories when categories change
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		// Registered on the categories URI with descendants in onAttach; it forces the top loader
		// to reload, so onLoadFinished rebuilds the buttons and reselects the first one.
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() == null) {
				return;
			}
			// getLoader gives null while the top loader has not been created yet, and then there
			// is nothing to reload.
			Loader<Cursor> loader = getLoaderManager().getLoader(
					LOADER_TOP_CAT);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	};

	/**
	 * Both are created lazily in createAndAddView and reused for every top button; the params give
	 * each button weight 1, so the buttons split the row width equally.
	 */
	private LayoutInflater mInflater;
	private LinearLayout.LayoutParams mCatParams;

	/**
	 * My Library toggle
	 */
	private View mMyLibraryToggle;

	/**
	 * Social sharing switches
	 */
	private Switch twitter, linkedIn;

	/**
	 * Social sharing button
	 */
	private TextView shareExt;

	/**
	 * Email sharing button
	 */
	private TextView email;

	/**
	 * Text to share in social networks or in email 
	 */
	private String mShareText;
	
	/**
	 * Text for empty content view
	 */
	private TextView mNoContent;
	
	/** 
	 * Download receiver for current activity
	 */
	private LibraryDownloadReceiver mDownloadReceiver;
	
	/**
	 * Current download content position or -1
	 */
	private int mDownloadPos = -1;
	
	/**
	 * Download progress indicator
	 */
	private ProgressBar mCurrentDownloadProgress;
	
	/**
	 * Currently selected item position in adapter 
	 */
	private int mSelectedItemPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Generates drop offset
		super.onCreate(savedInstanceState);
		// Reads the resource through the application context from Utils rather than the activity.
		mDropOffset = Utils.getContext().getResources().
				getDimensionPixelSize(R.dimen.drop_offset);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_library, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		//Initializes UI elements
		mLeftCategories = (GridView) view.findViewById(R.id.categories);
		mContentGrid = (GridView) view.findViewById(R.id.content);
		mTopCategories = (LinearLayout) view.findViewById(R.id.titles);
		
		mFilterGroup = (RadioGroup) view.findViewById(R.id.filter_group);
		mPopup = view.findViewById(R.id.popup);
		mMyLibraryToggle = view.findViewById(R.id.my_library);

		//Initializes left categories
		mCategoriesAdapter = new CategoriesAdapter(Utils.getContext());
		mLeftCategories.setAdapter(mCategoriesAdapter);
		mLeftCategories.setOnItemClickListener(mLeftCategoriesListener);

		//Initializes filter radio buttons 
		mFilterGroup.setOnCheckedChangeListener(mFilterSelectedListener);
		
		// A stored content type of 1 selects the list button; any other value selects the grid
		// button.
		int type = UserUtils.getContentType();
		mFilterGroup.check(type == 1 ? R.id.filter_list
				: R.id.filter_grid);

		//Initializes My Library click action
		mMyLibraryToggle.setOnClickListener(mLibraryClickListener);

		//Initializes content adapter
		int columns = (type == 1) ? 1 : 7;

		// The adapter gets 1 column for the list type and 7 otherwise. The grid's own column count
		// is changed only by mFilterSelectedListener (1 for list, 4 for grid).
		mContentAdapter = new ContentAdapter(getActivity(), type, columns);
		mContentGrid.setAdapter(mContentAdapter);
		mContentGrid.setOnItemClickListener(mContentItemClickListener);
		mContentGrid.setOnItemLongClickListener(mOnLongItemClick);
		
		// Initializes top categories loader
		getLoaderManager().restartLoader(LOADER_TOP_CAT, null, this);
		// Empty view
		mNoContent = (TextView) view.findViewById(R.id.content_empty_view);
		// The grid shows this text view whenever its adapter is empty; this happens before the
		// first content load or when a query matches nothing.
		mContentGrid.setEmptyView(mNoContent);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The observer and receiver registered here are unregistered in onDetach, so the two
		// methods must stay paired.
		activity.getContentResolver().registerContentObserver(
				Categories.CONTENT_URI, true, mObserver);
		//Initializes downloader
		mDownloadReceiver = new LibraryDownloadReceiver(activity);
		Utils.registerDownloadReceiver(activity, mDownloadReceiver); 
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
		getActivity().unregisterReceiver(mDownloadReceiver);
	}

	//Left categories grid view click listener
	private OnItemClickListener mLeftCategoriesListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// The adapter sets the ViewHolder tag on its item views; a clicked view without one is
			// ignored and no reload happens.
			final CategoriesAdapter.ViewHolder holder = (CategoriesAdapter.ViewHolder) v.getTag();
			if (holder == null) {
				LOGW(TAG, "Holder is null");
				return;
			}

			// The left adapter's item is the category name string; it is stored before restarting
			// the content loader, which reads contentRow in onCreateLoader.
			contentRow = (String) mCategoriesAdapter.getItem(pos);
			mCategoriesAdapter.setSelectedPosition(pos);

			getLoaderManager().restartLoader(LOADER_CONTENT, null,
					LibraryFragment.this);
			// The grid is about to be refilled, so the open popup and the checked item no longer
			// match it.
			closeDescriptionPanel(mPopup);
			mContentGrid.clearChoices();
		}
	};

	// Radio button listener
	private RadioGroup.OnCheckedChangeListener mFilterSelectedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Keeps the current content cursor and reattaches it to a new adapter built for the
			// chosen type, so switching between list and grid needs no new query.
			int nrCol = 1;
			Cursor c = null;

			if (mContentAdapter != null) {
				c = mContentAdapter.getCursor();
			}

			// Stays -1 if the checked id is neither button; the adapter is then built with type -1
			// and one column.
			mType = -1;
			switch (checkedId) {
			case R.id.filter_list:
				UserUtils.setContentType(1);
				mType = 1;
				nrCol = 1;
				mContentGrid.setNumColumns(nrCol);
				break;
			case R.id.filter_grid:
				UserUtils.setContentType(UserUtils.TYPE_GRID);
				mType = UserUtils.TYPE_GRID;
				nrCol = 4;
				mContentGrid.setNumColumns(nrCol);
				break;
			}
			mContentAdapter = new ContentAdapter(getActivity(), mType, nrCol);
			mContentAdapter.changeCursor(c);
			mContentGrid.setAdapter(mContentAdapter);
			closeDescriptionPanel(mPopup);
			mContentGrid.clearChoices();
			
			// The tutorial is offered only when switching to grid while the cursor holds at least
			// one item.
			if (c != null && c.getCount() != 0 && mType == UserUtils.TYPE_GRID) {
				Utils.showTutorial(getActivity(), LibraryFragment.class.getSimpleName());
			}
		}
	};

	private OnItemClickListener mContentItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// The content adapter's item is the content id string; a null id opens no popup. The
			// position is kept so that closeDescriptionPanel can uncheck that item later.
			final String itemId = (String) mContentAdapter.getItem(pos);
			// Remember current selected position
			mSelectedItemPosition = pos;
			if (itemId != null) {
				showPopup(mPopup, itemId);
			}
		}

	};
	
	private OnClickListener mLibraryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (getActivity() == null) {
				return;
			}
			LOGE(TAG, "Clicked my library");
			((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END);
		}
	};
	
	/**
	 * A long press opens the drawer at the drop offset, shows its drop_add target and starts a
	 * drag whose shadow is the cell's first child and whose local state is the item id from the
	 * adapter.
	 */
	private OnItemLongClickListener mOnLongItemClick = new OnItemLongClickListener() {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	    	// Clear current item id for download receiver.
	    	if (mDownloadReceiver != null) {
	    		// Clears the id that the popup's Read button last set on the receiver.
	    		mDownloadReceiver.setCurrentItemId(null);
	    	}
			//Open drop drawer with predefined offset
			((MainActivityTablet) getActivity()).getDrawer().
				openDrawer(Gravity.END, mDropOffset);
			((MainActivityTablet) getActivity()).getDrawer()
				.findViewById(R.id.drop_add).setVisibility(View.VISIBLE);
			//create empty clip data
			ClipData data = ClipData.newPlainText("", "");
			//init shadow
			DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(((ViewGroup) v).getChildAt(0));
			//start dragging the item touched
			v.startDrag(data, shadowBuilder, mContentAdapter.getItem(position), 0);
	        // Returning true consumes the long press, so the grid does not also report an item
	        // click.
	        return true;
	    }};

	/**
	 * Fills the top categories row with a toggle button per category.
	 */
	private void generateTopCategories(Cursor c) {
		// The cursor is the loader's, so it stays open; an empty cursor leaves the old buttons
		// untouched.
		if (c == null) {
			return;
		}		
		if (c.getCount() == 0) {
			return;
		}

		//Clear previous data
		mTopCategories.removeAllViews();
		// A cursor delivered again was read to its end last time.
		c.moveToPosition(-1);
		// Buttons are added in cursor order after removeAllViews, so child index i matches cursor
		// position i, and selectTopCat relies on this.
		while (c.moveToNext()) {
			createAndAddView(c, mTopCategories, c.getPosition());
		}

	}

	// Creates ToggleButton for top categories
	private void createAndAddView(Cursor c, ViewGroup root, final int pos) {
		if (getActivity() == null) {
			return;
		}
		if (mCatParams == null) {
			mCatParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			mCatParams.weight = 1f;
		}

		if (mInflater == null) {
			mInflater = LayoutInflater.from(getActivity());
		}

		ToggleButton child = (ToggleButton) mInflater.inflate(
				R.layout.item_top_cat, null);
		// Column 1 of the category projection is stored as the id tag; column 3 is stored as the
		// name tag and used as the label for both toggle states.
		child.setTag(R.id.key_id, c.getString(1));
		child.setTag(R.id.key_name, c.getString(3));
		child.setTextOn(c.getString(3));
		child.setTextOff(c.getString(3));
		child.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// pos is captured per button, so a click checks this button and unchecks the rest.
				selectTopCat(pos);
			}
		});
		root.addView(child, mCatParams);
	}

	/**
	 * Selects toggle item and sets text id
	 */
	private void selectTopCat(int pos) {
		// With pos outside the child range (for example selectTopCat(0) on an empty row), found
		// stays false and the left loader is not restarted.
		boolean found = false;
		// top category
		for (int i = 0; i < mTopCategories.getChildCount(); i++) {
			ToggleButton toggleBtn = (ToggleButton) mTopCategories
					.getChildAt(i);
			toggleBtn.setChecked(i == pos);
			
			if (i == pos) {
				found = true;
				contentCol = (String) toggleBtn.getTag(R.id.key_name);
				contentColId = (String) toggleBtn.getTag(R.id.key_id);
			}
		}

		if (found) {
			if (mPopup != null) {
				closeDescriptionPanel(mPopup);
			}
			// The left loader reads contentColId, which was set just above from the chosen
			// button's id tag.
			getLoaderManager().restartLoader(LOADER_LEFT_CAT, null,
					LibraryFragment.this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		switch (id) {
		case LOADER_TOP_CAT:
			return new CursorLoader(
					getActivity(),
					Categories.CONTENT_URI,
					QueryCategories.PROJECTION,
					"category=? AND level=?",
					new String[] { CATEGORY, "0" },
					"categories.priority ASC");
		// Only children of the chosen top category (level 1, id_parent equal to contentColId) are
		// loaded, in priority order.
		case LOADER_LEFT_CAT:
			return new CursorLoader(
					getActivity(),
					Categories.CONTENT_URI,
					QueryCategories.PROJECTION,
					"category=? AND level=? AND id_parent=?",
					new String[] { CATEGORY, "1", contentColId },
					"categories.priority ASC");
		case LOADER_CONTENT:
			// Returns no loader until both a top and a left category have been chosen.
			if (contentCol == null || contentRow == null) {
				return null;
			}

			// Both names are matched as substrings of tags; for example contentCol "Sales" and
			// contentRow "Video" give the arguments "%Sales%" and "%Video%". A search filter adds
			// a fourth argument matched against the title, and an empty filter gives "%%", which
			// matches any non-null title.
			String query = "content_category=? AND tags LIKE ? AND tags LIKE ?";
			String[] selectionArgs = new String[] { CATEGORY, "%" + contentCol + "%",
					"%" + contentRow + "%" };
			if (mSearchFilter != null) {
				query += " AND (title LIKE ?)";
				selectionArgs = new String[] { CATEGORY, "%" + contentCol + "%",
						"%" + contentRow + "%", "%" + mSearchFilter + "%" };
			}

			return new CursorLoader(getActivity(), Contents.CONTENT_URI,
					QueryContents.PROJECTION, query,
					selectionArgs, "contents._id ASC");
		}
		// Reached for any id that is not one of the three loader constants.
		throw new InvalidParameterException("Loader id does not exist");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_TOP_CAT:
			// Building the buttons and then selecting the first one starts the chain: left loader,
			// then the first left category, then the content loader.
			generateTopCategories(cursor);
			// Select first top category
			selectTopCat(0);
			break;
		case LOADER_LEFT_CAT:
			if (cursor != null) {
				LOGE(TAG, "Loaded " + cursor.getCount());
			}
			mCategoriesAdapter.changeCursor(cursor);
			if (cursor != null) {
				// moveToPosition(0) fails on an empty cursor, so the content loader is not
				// restarted and the grid keeps its previous items.
				if (cursor.moveToPosition(0)) {
					mCategoriesAdapter.setSelectedPosition(0);
					contentRow = (String) mCategoriesAdapter.getItem(0);
					LOGE("SELECTED ROW", "ContentRow: "+ contentRow);
					getLoaderManager().restartLoader(LOADER_CONTENT, null,
							LibraryFragment.this);
				}
			}
			break;
		case LOADER_CONTENT:
			// A null cursor leaves the content adapter as it is.
			if (cursor != null) {
				LOGI(TAG, "Loaded " + cursor.getCount() + " content items");
				mContentAdapter.changeCursor(cursor);
				
				if (cursor.getCount() != 0 && mType == UserUtils.TYPE_GRID) {
					Utils.showTutorial(getActivity(), LibraryFragment.class.getSimpleName());
				}
			}
		}
	}

	/**
	 * Nothing is released here; the adapters keep whatever cursors they hold.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	//Search functionality callback
	private void filter(String q) {
		// Remember current query
		mSearchFilter = q;
		// Calls new query
		getLoaderManager().restartLoader(LOADER_CONTENT, null,
				LibraryFragment.this);
	}
	
	//Handles popup view
	private void showPopup(final View popup, final String id) {
		if (popup == null) {
			return;
		}
		//Gets selected item's information
		Cursor c = DatabaseHelper.getInstance().getContentById(id);
		// The content row is fetched by id straight from the database helper; if it is missing,
		// the popup stays closed.
		if (c == null || !c.moveToFirst()) {
			return;
		}
		final int height = Utils.getContext().getResources()
			.getDimensionPixelSize(R.dimen.popup_height);
		String title, description, thumbUrl;
		final String articleUrl;
		// Indexes into the content row: 3 is the title, 4 the description, 5 the thumbnail URL and
		// 12 the article URL.
		title = c.getString(3);
		description = c.getString(4);
		thumbUrl = c.getString(5);
		articleUrl = c.getString(12);
		final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
		final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
		// Each opening starts on the first panel, even if the share panel was showing last time.
		dpanelSecond.setVisibility(View.GONE);
		dpanelFirst.setVisibility(View.VISIBLE);

		TextView titleTv = (TextView) popup.findViewById(R.id.title);
		TextView descTv = (TextView) popup.findViewById(R.id.description);
		ImageButton closeBtn = (ImageButton) popup
				.findViewById(R.id.image_close);
		ImageButton backBtn = (ImageButton) popup
				.findViewById(R.id.image_back_ext);
		ImageButton closeExtBtn = (ImageButton) popup
				.findViewById(R.id.image_close_ext);
		//Images
		NetworkImageView thumb = (NetworkImageView) popup
				.findViewById(R.id.thumb);
		NetworkImageView thumbExt = (NetworkImageView) 
				popup.findViewById(R.id.thumb_extended);
		//Social sharing views
		final EditText shareEt = (EditText) popup
				.findViewById(R.id.edit_text_share);
		TextView share = (TextView) popup.findViewById(R.id.image_share);
		TextView readLater = (TextView) popup.findViewById(R.id.image_save);
		TextView read = (TextView) popup.findViewById(R.id.image_read);
		
		final TextView overlayExtendedTitle = (TextView) 
				popup.findViewById(R.id.thumb_extended_overlay_title);
		final TextView overlayTitle = (TextView) 
				popup.findViewById(R.id.thumb_overlay_title);
		if (overlayTitle != null && overlayExtendedTitle != null) {
			overlayTitle.setText(c.getString(3));
			overlayExtendedTitle.setText(c.getString(3));
		}

		
		// Kept in fields because mShareSwitchesListener reads them; both switches start unchecked
		// on every opening, which shows the email button and hides the share button.
		shareExt = (TextView) 
				popup.findViewById(R.id.image_share_extended);
		email = (TextView) 
				popup.findViewById(R.id.image_email_extended);
		twitter = (Switch) 
				popup.findViewById(R.id.sw_twitter);
		linkedIn = (Switch) 
				popup.findViewById(R.id.sw_linkedin);
		twitter.setChecked(false);
		linkedIn.setChecked(false);
		twitter.setOnCheckedChangeListener(mShareSwitchesListener);
		linkedIn.setOnCheckedChangeListener(mShareSwitchesListener);
		

		titleTv.setText(title);
		descTv.setText(description);
		
		ImageUtils.load(thumbExt, thumbUrl);
		final int contentType = UserUtils.getContentType();
		// In list type the small thumbnail and its overlay title are shown and loaded; otherwise
		// both are hidden. The extended thumbnail is loaded in either case.
		if (contentType == 1) {
			thumb.setVisibility(View.VISIBLE);
			overlayTitle.setVisibility(View.VISIBLE);
			ImageUtils.load(thumb, thumbUrl);
		} else {
			thumb.setVisibility(View.GONE);
			overlayTitle.setVisibility(View.GONE);
		}
		
		final String defShare = getResources().getString(R.string.def_share);
		// The editable share text is the default message followed by the article URL as a link;
		// the email and social buttons send whatever it holds when tapped.
		shareEt.setText(Html.fromHtml("<p>" + defShare + "</p><a href=\"#\">" +
				articleUrl + "</a>"));
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDescriptionPanel(popup);
			}
		});
		closeExtBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDescriptionPanel(popup);
			}
		});
		// Back slides the share panel out to the right and brings the first panel in from the
		// left; the share button below does the reverse.
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dpanelSecond.setAnimation(AnimationUtils.outToRightAnimation());
				dpanelSecond.setVisibility(View.GONE);

				dpanelFirst.setAnimation(AnimationUtils.inFromLeftAnimation());
				dpanelFirst.setVisibility(View.VISIBLE);
			}
		});
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dpanelSecond.setAnimation(AnimationUtils.inFromRightAnimation());
				dpanelSecond.setVisibility(View.VISIBLE);

				dpanelFirst.setAnimation(AnimationUtils.outToLeftAnimation());
				dpanelFirst.setVisibility(View.GONE);
			}
		});
		read.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reading requires a connection; the item id is set on the download receiver
				// before ContentUtils opens the item.
				if (Utils.isOnline()) {
					mDownloadReceiver.setCurrentItemId(id);
					ContentUtils.getInst().open(getActivity(), id);
				} else {
					Toast.makeText(getActivity(), 
							getResources()
								.getString(R.string.can_not_open),
								Toast.LENGTH_LONG).show();
				}
			}
		});
		readLater.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (Utils.isOnline()) {
					if (getActivity() != null) {
						// Calls modifyMine with true for this id, then unchecks the grid and
						// closes the popup; when offline, only a toast is shown.
						DatabaseHelper.getInstance().modifyMine(id, true, getActivity());
						mContentGrid.clearChoices();
					}
					closeDescriptionPanel(popup);					
				} else {
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.can_not_save),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		email.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.shareByEmail(getActivity(), shareEt.getText().toString());
			}
		});
		shareExt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is stored on the UI thread before the background thread reads it
				// through getShareText.
				mShareText = shareEt.getText().toString();
				if (Utils.isOnline()) {
					new Thread() {
						public void run() {
							// Each checked switch makes its own share call: 1 is passed for the
							// Twitter switch and 2 for the LinkedIn switch.
							if (twitter.isChecked()) {
								SocialHelper.getInst(getActivity())
									.share(1, getShareText());
							}
							if (linkedIn.isChecked()) {
								SocialHelper.getInst(getActivity())
									.share(2, getShareText());
							}
						}
					}.start();
					closeDescriptionPanel(popup);
				} else {
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.can_not_share),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// Shows popup
		popup.setTranslationY(height);
		// The popup is placed one popup height below its resting spot and animated back up; with a
		// height of 400 px it moves from +400 to 0. closeDescriptionPanel slides it down by its
		// height.
		popup.animate().translationYBy(-height);
		popup.setVisibility(View.VISIBLE);

		// hide soft keyboard
		if (getActivity() != null) {
			((MainActivityTablet) getActivity()).hideSoftKeyboard();
		}
		// The cursor is closed only after all its values have been read into locals and views.
		c.close();
	}
	
	
	/**
	 * Listens to social sharing switches and changes visibility of
	 * sharing buttons 
	 */
	private OnCheckedChangeListener mShareSwitchesListener =
			new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The social share button is visible while either switch is on, and the email button
			// only while both are off.
			shareExt.setVisibility(twitter.isChecked() 
					|| linkedIn.isChecked() ? View.VISIBLE : View.GONE);
			email.setVisibility(twitter.isChecked() 
					|| linkedIn.isChecked() ? View.GONE : View.VISIBLE);
		}
	};


	/**
	 * Calls filter when search query changes
	 */
	@Override
	public void onSearch(String q) {
		// Stores the query and restarts the content loader, whose selection then also matches the
		// title.
		filter(q);
	}

	/**
	 * Resets a non-empty search filter to an empty string.
	 * Returns true when there was no filter to reset.
	 */
	@Override
	public boolean cancelSearch() {
		// An empty string also counts as no filter, so a second cancel returns true without
		// reloading.
		if (mSearchFilter == null || "".equals(mSearchFilter)) {
			return true;
		}
		filter("");
		return false;
	}	

	@Override
	public String getShareText() {
		// Gives the text captured by the last share tap, or null before any share.
		return mShareText != null ? mShareText : null;
	}

	private void initUpdateListItem(int index) {
		
		// Converts an adapter position to a child index; for example position 12 with first
		// visible 8 gives child 4. Off-screen positions give no child and nothing is shown.
		View v = mContentGrid.getChildAt(index - mContentGrid.getFirstVisiblePosition());
		
		if (v != null) {
			mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
			if (mCurrentDownloadProgress != null) {
				mCurrentDownloadProgress.setIndeterminate(true);
				mCurrentDownloadProgress.setVisibility(View.VISIBLE);
				((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
			}
		}		
	}
	
	private void updateProgressListItem(int index, int percent) {
		
		View v = mContentGrid.getChildAt(index - mContentGrid.getFirstVisiblePosition());
		
		if (v != null) {
			mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
			if (mCurrentDownloadProgress != null) {
				((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
				mCurrentDownloadProgress.setVisibility(View.VISIBLE);
				mCurrentDownloadProgress.setIndeterminate(false);
				// Values of 0 and 1 leave the bar's progress unchanged; the bar is still made
				// visible and determinate.
				if (percent > 1){
					mCurrentDownloadProgress.setProgress(percent);
				}
			}
		}
	}
	
	@Override
	public void hideDescriptionPanel() {
		closeDescriptionPanel(mPopup);
	}
	
	private void closeDescriptionPanel(View descriptionPanel) {
		if (mContentGrid != null) {
			// Unchecks the position remembered at the last item click, which may already have
			// changed if the grid was refilled.
			mContentGrid.setItemChecked(mSelectedItemPosition, false);
		}
		
		if (descriptionPanel != null) {
			// Slides the panel down by its current height, the reverse of the upward slide in
			// showPopup.
			descriptionPanel.animate().translationYBy(descriptionPanel.
					getHeight());
		}
	}
	
	/**
	 * Receiver to track download progress and display in the list
	 */
	private class LibraryDownloadReceiver extends EpubDownloadReceiver {
			
		public LibraryDownloadReceiver(Context context) {
			super(context);
		}

		public void onStart(String itemId) {
			super.onStart(itemId);
			
			// Offline, only a toast is shown. Online, the item's adapter position is looked up and
			// its cell gets an indeterminate bar and becomes the adapter's downloading position.
			if (!Utils.isOnline()) {
				Toast.makeText(getActivity(), 
						getResources().getString(R.string.please_connect),
						Toast.LENGTH_LONG).show();
				LOGE(TAG, "[NO INTERNET!!!]");

			} else {
				
				mDownloadPos = UIUtils
						.selectPositionFromAdapter(
								mContentGrid.getAdapter(), itemId);
				initUpdateListItem(mDownloadPos);
			}
		} 

		public void onFinish(String itemId, int status) {
			super.onFinish(itemId, status);
			
			// Hides the bar last touched by the start or progress handlers and sets the adapter's
			// downloading position back to -1.
			if (mCurrentDownloadProgress != null) {
				mCurrentDownloadProgress.setVisibility(View.GONE);
				((ContentAdapter) mContentGrid.getAdapter()).
					setPositionDownloadingItem(-1);
			}
		} 

		public void onProgress(String itemId, int percent) {
			super.onProgress(itemId, percent);
			
			// Looks up the position only when none is stored yet, so later progress events reuse
			// the stored position.
			if (mDownloadPos == -1) {
				mDownloadPos = UIUtils
						.selectPositionFromAdapter(
								mContentGrid.getAdapter(), itemId);
			}
			updateProgressListItem(mDownloadPos, percent);
		} 
	};
	
	// TUTORIAL PART
	
	@Override
	public View getCurrentTutorialView() {
		// Falls back to the application context when the fragment is not attached.
		return new LibraryTutorial(getActivity() == null ? Utils.getContext() :
			getActivity());
	}
	
	/**
	 * init reads positions and sizes of the filter group, the top categories and the My Library
	 * toggle once; if it runs before layout, those sizes are zero and every hint is placed from
	 * them.
	 */
	private class LibraryTutorial extends TutorialView {

		private Path switchPath;
		
		private float switchStartX1, switchStartX2, switchEndX, switchEndY;
		private float switchStartY1, switchStartY2, switchMiddleY;
		private float switchMiddleX;
		
		private float openThumbX, openThumbY;
		private float openX, openY;
		private float openTextX, openTextY;
		
		private float dropThumbX, dropThumbY;
		private float dropX, dropY;
		private float dropTextX, dropTextY;
		
		private float dotX, dotY;
		
		// Bitmaps
		private Bitmap singleTap = null;
		private Bitmap swipeRight = null;
		private Bitmap arrowRight = null;
		private Bitmap thumb = null;
		private Bitmap dot = null;
		
		public LibraryTutorial(Context context) {
			super(context);
			init();
		}
	
		
		@Override
		protected void init() {
			super.init();
			//Initialize images. 
			singleTap = BitmapFactory.decodeResource(
					mResources, R.drawable.single_tap);
			swipeRight = BitmapFactory.decodeResource(
					mResources, R.drawable.swipe_right);
			arrowRight = BitmapFactory.decodeResource(
					mResources, R.drawable.tut_arrow_right);
			thumb = BitmapFactory.decodeResource(
					mResources, R.drawable.cs_thumb);
			dot = BitmapFactory.decodeResource(
					mResources, R.drawable.white_dot);
			
			
			int[] loc = new int[2];
			
			mFilterGroup.getLocationInWindow(loc);
			// The two start points sit at one quarter and three quarters of the filter group's
			// width; a group at x=100 with width 200 gives 150 and 250, and the lines meet at 200.
			switchStartX1 = loc[0] + mFilterGroup.getWidth() / 4;
			switchStartX2 = switchStartX1 + mFilterGroup.getWidth() / 2;
			// Both start points share one y value, 20 dp above the group's bottom edge.
			switchStartY2 = switchStartY1 = loc[1] + mFilterGroup.getHeight()
					- dp(20);
			switchMiddleY = switchStartY1 + dp(40);
			switchMiddleX = (switchStartX1 + switchStartX2) / 2;
			switchEndX = switchMiddleX + dp(120);
			switchEndY = switchMiddleY + dp(270);
			
			switchPath = new Path();
			switchPath = getLinePath(switchPath, switchStartX1, switchStartY1,
					switchMiddleX, switchMiddleY);
			switchPath = getLinePath(switchPath, switchStartX2, switchStartY2,
					switchMiddleX, switchMiddleY);
			switchPath = getLinePath(switchPath, switchMiddleX, switchMiddleY,
					switchEndX, switchEndY);
			
			// loc is reused, so each getLocation call overwrites the values from the previous one.
			mTopCategories.getLocationInWindow(loc);
			
			openThumbX = loc[0];
			openThumbY = loc[1] + mTopCategories.getHeight()
					- dp(23);
			
			openX = openThumbX + dp(70);
			openY = openThumbY + thumb.getHeight() - 
					dp(40);
			
			openTextX = openX + dp(15);
			// This is the midpoint between the top and bottom of the tap bitmap drawn at openY,
			// that is openY plus half its height.
			openTextY = (openY + openY + singleTap.getHeight()) / 2;
			
			// Uses the location on screen here, while the other two views use their location in
			// the window.
			mMyLibraryToggle.getLocationOnScreen(loc);
			dropThumbX = loc[0] - dp(75);
			dropThumbY = loc[1] - dp(30) + mMyLibraryToggle.getHeight()
					+ dp(100);
			
			dropX = dropThumbX - dp(25);
			dropY = dropThumbY + thumb.getHeight() - dp(30);
			
			dropTextX = dropX + dp(15);
			dropTextY = dropY + dp(10);
			
			// moveTo starts a new contour, so this line is not joined to the end of the switch
			// lines.
			switchPath.moveTo(openThumbX, openThumbY
					+ thumb.getHeight() * 2 / 3);
			switchPath.lineTo(openThumbX + dp(180), openThumbY
						+ thumb.getHeight() * 2 / 3);
			switchPath = getLinePath(switchPath, openThumbX + dp(180),
					openThumbY + thumb.getHeight() * 2 / 3,
					dropThumbX - dp(15), dropThumbY + thumb.getHeight() / 2);
			
			//Path to pointed mylibrary
			dotX = loc[0] + dp(25);
			// The dot sits 10 dp lower and 20 dp higher than the toggle's top edge, so 10 dp above
			// it in total; the last line of the path ends at the dot's vertical middle.
			dotY = loc[1] + dp(10) - dp(20);
			switchPath = getLinePath(switchPath, dotX - dp(320),
					dotY + dp(80),
					dotX, dotY + dot.getHeight() / 2);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			canvas.drawPath(switchPath, mPaint);
			drawText(mResources.getString(R.string.tutorial_library_switch),
					canvas, switchEndX, switchEndY, mTextPaint);
			canvas.drawBitmap(thumb, openThumbX, openThumbY, mPaint);
			canvas.drawBitmap(thumb, dropThumbX, dropThumbY, mPaint);
			
			canvas.drawBitmap(singleTap, openX, openY, mPaint);
			canvas.drawBitmap(swipeRight, dropX, dropY, mPaint);
			
			canvas.drawBitmap(arrowRight, dropThumbX - dp(20), 
					dropThumbY + thumb.getHeight() / 2 - dp(10), mPaint);
			
			canvas.drawBitmap(dot, dotX, dotY, mPaint);
			
			drawBackwardText(mResources.getString(R.string.tutorial_library_open),
					canvas, openTextX, openTextY, mTextPaint);
			drawBackwardText(mResources.getString(R.string.tutorial_library_save), 
					canvas, dropTextX, dropTextY, mTextPaint);
			drawText(mResources.getString(R.string.tutorial_library_open_mylib), 
					canvas, dotX - dp(400), dotY + dp(100), mTextPaint);
		}
		
		
	}

	@Override
	public int getType() {
		// Set only by mFilterSelectedListener: 1 for list, TYPE_GRID for grid, -1 for an unknown
		// button, and 0 until that listener first runs.
		return mType;
	}
	
}
