package com.valvanex.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.sync.download.EpubDownloadReceiver;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.ISharable;
import com.valvanex.android.ui.phone.interfaces.PodcastController;
import com.valvanex.android.ui.tablet.fragments.ApplyJobListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.me.JSONObject;

/**
 * Handle all popup actions for this activity
 */
public class PopupHandler implements ISharable {

	private final static String TAG = LogUtils.makeLogTag(PopupHandler.class);

	//Flag to keep track if popup is showed
	private boolean mIsPopupVisible;

	private View mPopupView;
	private TextView mSaveTV;
	private TextView mActionTV;
	private TextView mTitleTV;
	private TextView mImageDescriptionTV;
	private TextView mShareImageDescriptionTV;
	private TextView mDescriptionTV;
	private NetworkImageView mThumbNIV;
	private NetworkImageView mShareThumbNIV;
	private EditText mShareET;
	private View mSharePanel;
	private View mApplyPanel;
	private View mShareExtVi;
	private View mEmailVi;
	private Switch mLinkedInSw;
	private Switch mTwitterSw;
	private ProgressBar mCurrentDownloadProgress;
	private LibraryDownloadReceiver mDownloadReceiver;
	private TextView mSubtitleTV;
	private TextView mShareTitleTV;
	private TextView mShareSubtitleTV;
	private EditText mApplyNameET;
	private EditText mApplyEmailET;

	private View mDetailsThumb;
	private View mShareThumbVi;

	private ScrollView mContentSV;

	private ContentType mContentType;
	private String mArticleId;
	private boolean mIsMyLibrary;

	private SimpleDateFormat mDateFormatter;

	/**
	 * Podcast current cursor with data for playlist
	 */
	private Cursor mPodcastCursor;

	private int mPodcastPos;

	/**
	 * Article url for current popup
	 */
	private String mArticleUrl;

	/**
	 * Article thumb url for current popup
	 */
	private String mArticleThumbUrl;

	/**
	 * Article local path location for current popup
	 */
	private String mArticleOfflinePath;

	/**
	 * Article title for current popup
	 */
	private String mArticleTitle;

	/**
	 * Article description for current popup
	 */
	private String mArticleDescription;

	/**
	 * Career details for current popup
	 */
	private String mCareerSubtitle;

	/**
	 * Job number of the job in the current popup, which its application names
	 */
	private String mJobSfId;

	/**
	 * Keep the parent activity handy
	 */
	private MainActivityPhone mActivity;

	/**
	 * Where we store share panel height
	 */
	private int mSharePanelHeight;

	/**
	 * Initialize such
	 * @param activity
	 */
	public PopupHandler(MainActivityPhone activity) {
		mActivity = activity;
		mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
		//Extract views
		configureViews();
	}

	/**
	 * Actual action for showing popup
	 */
	public void showPopup() {
		// A new receiver is created and registered on every show; closePopup unregisters it, so
		// show and close should stay paired.
		setupDownloadListener();

		// Fade out the current fragment
		Fragment fragment = mActivity.getActiveContent();
		if (fragment != null) {
			View fragmentView;
			if ((fragmentView = fragment.getView()) != null) {
				fragmentView.animate().alpha(0);
			}
		}

		mCurrentDownloadProgress.setVisibility(View.INVISIBLE);
		mPopupView.setVisibility(View.VISIBLE);
		// Start the popup one full height below its resting place so the slide-up animation begins
		// off screen.
		mPopupView.setTranslationY(mPopupView.getHeight());
		mPopupView.animate().translationY(0);
		mIsPopupVisible = true;
		if (MusicUtils.isPlaying()) {
			// While music plays, the player view could otherwise sit above the popup, so the popup
			// is raised on top of it.
			mPopupView.bringToFront();
		}
		// The options menu depends on popup visibility, so it is rebuilt after the flag changes.
		mActivity.invalidateOptionsMenu();
	}

	/**
	 * Close custom popup
	 */
	public void closePopup() {
		removeDownloadListener();
		// Fade the current fragment back in
		Fragment fragment = mActivity.getActiveContent();
		// As in showPopup, a missing fragment or view is left alone.
		View fragmentView = fragment != null ? fragment.getView() : null;
		if (fragmentView != null) {
			fragmentView.animate().alpha(1);
		}


		mPopupView.animate().translationY(mPopupView.getHeight());
		// Both panels are closed with the popup so neither is left raised when it is shown again.
		closeSharePanel();
		closeApplyPanel();
		mIsPopupVisible = false;
		mActivity.invalidateOptionsMenu();
	}

	/**
	 * @return True if popup is visible, false otherwise
	 */
	public boolean isPopupVisible() {
		return mIsPopupVisible;
	}

	/**
	 * Close popup without animation
	 */
	public void closePopupNoAnimation() {
		// A shown popup is closed as usual first, which also drops its listener and flag and fades
		// the fragment back in.
		if (mIsPopupVisible) {
			closePopup();
		}
		if(mPopupView != null) {
			mPopupView.setTranslationY(mPopupView.getHeight());
		}
	}

	/**
	 * Setup popup for a new content item. Needed variables are stored
	 * here
	 * @param newContentId
	 * @param myLibrary
	 * @param type
	 */
	public void updatePopupForContent(final String newContentId, final boolean myLibrary, final ContentType type) {

		//Used to later get calls
		mArticleId = newContentId;
		//Used to later determined library state
		mIsMyLibrary = myLibrary;
		mContentType = type;

		// Data must be loaded before updateContent, which reads the fields this fills in.
		loadArticleData();
		updateContent();
	}

	/**
	 * Use this for podcast related items (need to provide cursor and position)
	 * @param podcastId
	 * @param myLibrary
	 * @param cursor
	 * @param position
	 */
	public void updatePopupForPodcast(final String podcastId, final boolean myLibrary, Cursor cursor, int position) {
		//Used to later get calls
		mArticleId = podcastId;
		//Used to later determined library state
		mIsMyLibrary = myLibrary;
		mContentType = ContentType.PODCAST;
		//Podcast specific fields
		mPodcastCursor = cursor;
		mPodcastPos = position;
		loadArticleData();
		updateContent();
	}

	/**
	 * get the content details based on contentId
	 */
	private void loadArticleData(){
		if(mContentType == ContentType.JOB) {
			final JSONObject job = DatabaseHelper.getInstance().getJobById(mArticleId);
			// Job rows come back as JSON; a missing key or a null job throws here rather than
			// leaving fields empty.
			mArticleTitle = job.getString("job_title");
			mArticleUrl = job.getString("job_posted_url");
			mJobSfId = job.getString("job_sf_id");
			Date date = new Date();
			date.setTime(job.getLong("job_posted_date"));
			// Builds one line such as "Job Number 42 - Posted 03/05/2014 - unit - level - country
			// - state - city" with the date in MM/dd/yyyy.
			mCareerSubtitle = "Job Number " + job.getString("job_sf_id") + " - Posted " + mDateFormatter.format(date) +
					" - " + job.getString("job_unit") + " - " + job.getString("job_career_level") + " - " + 
					job.getString("job_country") + " - " + job.getString("job_state") + " - " + job.getString("job_city");
			mArticleDescription = job.getString("job_description");
		}
		else {
			final Cursor cursor = DatabaseHelper.getInstance().getContentById(mArticleId);
			// With no matching row the previous item's title, url and paths stay in the fields.
			if (cursor != null && cursor.moveToFirst()) {
				mArticleTitle = cursor.getString(3);
				mArticleDescription = cursor.getString(4);
				mArticleUrl = cursor.getString(12);
				mArticleThumbUrl = cursor.getString(5);
				mArticleOfflinePath = cursor.getString(10);
				// An empty string stands for "not on the device", so the open listeners can test
				// its length without a null check.
				if (mArticleOfflinePath == null){
					mArticleOfflinePath = "";
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * Update current popup with new data
	 */
	private void updateContent() {
		//Standard fields in popup
		mTitleTV.setText(mArticleTitle);
		// Only job descriptions are parsed as HTML; other content is shown as plain text.
		mDescriptionTV.setText(mContentType == ContentType.JOB ? Html.fromHtml(mArticleDescription) : mArticleDescription);
		//Same data used for overlay description
		mImageDescriptionTV.setText(mArticleTitle);
		//Used for share panel
		mShareImageDescriptionTV.setText(mArticleTitle);

		// Add content url to share text. Also add default share text
		String defShare = null;
		if(mContentType == ContentType.EPUB) {
			defShare = mActivity.getResources().getString(R.string.def_share);
		} else if(mContentType == ContentType.VIDEO) {
			defShare = mActivity.getString(R.string.share_video);
		} else if(mContentType == ContentType.PODCAST) {
			defShare = mActivity.getString(R.string.share_podcast);
		} else if(mContentType == ContentType.JOB) {
			defShare = mActivity.getString(R.string.share_job);
		}
		// If the type matched none of the branches, defShare stays null and the text "null" shows
		// in the share box.
		mShareET.setText(Html.fromHtml("<p>" + defShare + "</p><a href=\"#\">" + mArticleUrl + "</a>"));

		//Uncheck switches
		mTwitterSw.setChecked(false);
		mLinkedInSw.setChecked(false);
		// Scroll back to the top so a new item does not open at the previous item's scroll
		// position.
		mContentSV.fullScroll(ScrollView.FOCUS_UP);

		updateViews();
	}

	/**
	 * Actual view updates, based on type
	 */
	private void updateViews() {
		mSubtitleTV.setVisibility(mContentType == ContentType.JOB ? View.VISIBLE : View.GONE);
		mShareTitleTV.setVisibility(mContentType == ContentType.JOB ? View.VISIBLE : View.GONE);
		mShareSubtitleTV.setVisibility(mContentType == ContentType.JOB ? View.VISIBLE : View.GONE);

		mDetailsThumb.setVisibility(mContentType == ContentType.JOB ? View.GONE : View.VISIBLE);
		mShareThumbVi.setVisibility(mContentType == ContentType.JOB ? View.GONE : View.VISIBLE);

		switch (mContentType) {
			case EPUB:
				//Action button should now be 'read'
				mActionTV.setText(R.string.read);
				mActionTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dpanel_read_xml, 0, 0, 0);
				//Open content for reading
				mActionTV.setOnClickListener(mOpenOnClickListener);
				// Items already in the library keep the "remove" label set below instead.
				if (!mIsMyLibrary) {
					mSaveTV.setText(R.string.read_later);
				}
				break;
			case PODCAST:
				//Action button should now be 'listen'
				mActionTV.setText(R.string.listen);
				mActionTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dpanel_watch_xml, 0, 0, 0);
				//Open content
				mActionTV.setOnClickListener(mPlayPodcastClickListener);
				if (!mIsMyLibrary) {
					mSaveTV.setText(R.string.listen_later);
				}
				break;
			case VIDEO:
				//Action button should now be 'watch'
				mActionTV.setText(R.string.watch);
				mActionTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dpanel_watch_xml, 0, 0, 0);
				//Open content
				mActionTV.setOnClickListener(mPlayVideoClickListener);
				if (!mIsMyLibrary) {
					mSaveTV.setText(R.string.watch_later);
				}
				break;
			case JOB:
				mSubtitleTV.setText(mCareerSubtitle);
				mShareTitleTV.setText(mArticleTitle);
				mShareSubtitleTV.setText(mCareerSubtitle);
				//Action button should now be 'apply'
				mActionTV.setText(R.string.apply);
				mActionTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dpanel_read_xml, 0, 0, 0);
				//Open the apply panel
				mActionTV.setOnClickListener(mApplyClickListener);
				//clear any previous edits
				mApplyNameET.setText("");
				mApplyEmailET.setText("");
				// No break is needed since JOB is the last case.
				if (!mIsMyLibrary) {
					mSaveTV.setText(R.string.save);
				}
		}

		//If this is from a podcast then we need a fall back image
		if (mContentType == ContentType.PODCAST) {
			// Podcasts always show the local placeholder; the URL given is only there to trigger
			// the fallback image.
			ImageUtils.load(mThumbNIV, "http://random.fallback.url", R.drawable.podcast_thumb_image, R.drawable.podcast_thumb_image);
			ImageUtils.load(mShareThumbNIV, "http://random.fallback.url", R.drawable.podcast_thumb_image, R.drawable.podcast_thumb_image);
		} else {
			ImageUtils.load(mThumbNIV, mArticleThumbUrl);
			ImageUtils.load(mShareThumbNIV, mArticleThumbUrl);
		}
		//Add or Remove from library
		if (mIsMyLibrary) {
			mSaveTV.setText(R.string.remove);
			mSaveTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dpanel_remove_xml, 0, 0, 0);
		} else {
			mSaveTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dpanel_save_xml, 0, 0, 0);
		}
		// Set again on each update because the button label and icon change with library state.
		mSaveTV.setOnClickListener(mToggleLibraryOnClickListener);
	}

	/**
	 * Grab all views that we need
	 */
	private void configureViews() {
		mPopupView = mActivity.findViewById(R.id.thought_leadership_details_panel);
		mEmailVi = mActivity.findViewById(R.id.image_email_extended);
		mTwitterSw = (Switch)mActivity.findViewById(R.id.sw_twitter);
		mLinkedInSw = (Switch)mActivity.findViewById(R.id.sw_linkedin);
		mTitleTV = (TextView)mActivity.findViewById(R.id.title);
		mImageDescriptionTV = (TextView)mActivity.findViewById(R.id.overlay_title);
		mDescriptionTV = (TextView)mActivity.findViewById(R.id.description);
		mThumbNIV =(NetworkImageView)mActivity.findViewById(R.id.thumb);
		mShareET = (EditText)mActivity.findViewById(R.id.edit_text_share);
		mSharePanel = mActivity.findViewById(R.id.share_panel);
		mApplyPanel = mActivity.findViewById(R.id.apply_panel);
		mContentSV = (ScrollView)mActivity.findViewById(R.id.ldtlp_content_sv);
		mShareExtVi = mActivity.findViewById(R.id.image_share_extended);
		mSaveTV = (TextView)mActivity.findViewById(R.id.image_save);
		mActionTV = (TextView)mActivity.findViewById(R.id.image_read);
		mSubtitleTV = (TextView)mActivity.findViewById(R.id.subtitle);
		mApplyNameET = (EditText)mActivity.findViewById(R.id.apply_confirm_name);
		mApplyEmailET = (EditText)mActivity.findViewById(R.id.apply_confirm_email);
		mDetailsThumb = mActivity.findViewById(R.id.details_thumb);
		mShareThumbVi = mActivity.findViewById(R.id.spp_details_thumb);
		// These lookups are scoped to the share thumb and share panel because the same ids also
		// exist in the main popup.
		mShareImageDescriptionTV = (TextView)mShareThumbVi.findViewById(R.id.overlay_title);
		mShareThumbNIV = (NetworkImageView)mShareThumbVi.findViewById(R.id.thumb);
		mShareTitleTV = (TextView)mSharePanel.findViewById(R.id.title);
		mShareSubtitleTV = (TextView)mSharePanel.findViewById(R.id.subtitle);

		mCurrentDownloadProgress = (ProgressBar) mActivity.findViewById(R.id.progress_download);

		View confirmApplyVi = mActivity.findViewById(R.id.confirm_apply);
		TextView shareVi = (TextView) mActivity.findViewById(R.id.image_share);
		ImageButton closeIB = (ImageButton) mActivity.findViewById(R.id.ldtlp_close_ib);
		ImageButton closeSharePanelIB = (ImageButton) mActivity.findViewById(R.id.spp_close_share_ib);
		ImageButton closeApplyPanelIB = (ImageButton) mActivity.findViewById(R.id.ldcp_close_apply_ib);
		closeIB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopup();
			}
		});
		closeSharePanelIB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSharePanel();
			}
		});
		closeApplyPanelIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeApplyPanel();
			}
		});

		// The application is built on each confirm, so it names the job shown at that moment.
		confirmApplyVi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ApplyJobListener(mActivity, mApplyNameET, mApplyEmailET, mJobSfId, mArticleTitle).onClick(v);
			}
		});
		mActionTV.setOnClickListener(mOpenOnClickListener);
		shareVi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSharePanel();
			}
		});
		mSaveTV.setOnClickListener(mToggleLibraryOnClickListener);

		mShareExtVi.setOnClickListener(mShareExtendedClickListener);

		mTwitterSw.setOnCheckedChangeListener(mShareSwitchesListener);
		mLinkedInSw.setOnCheckedChangeListener(mShareSwitchesListener);
		mEmailVi.setOnClickListener(mEmailClickListener);
	}

	/**
	 * Bring out share panel based on animations
	 */
	private void openSharePanel() {
		mSharePanel.setVisibility(View.VISIBLE);
		//We need to know the height of share panel, but we can use height of popup
		mSharePanelHeight = mPopupView.getHeight();
		//Move panel below screen and animate it back to position 0
		mSharePanel.setTranslationY(mSharePanelHeight);
		mSharePanel.animate().translationY(0);
	}

	/**
	 * Close share panel
	 */
	private void closeSharePanel() {
		//Alternative could be set to GONE
		mSharePanel.animate().translationY(mSharePanelHeight);
	}

	/**
	 * Open the apply Panel
	 */
	private void openApplyPanel() {
	    //reset previous values
		mApplyEmailET.setText("");
		mApplyNameET.setText("");
		mApplyPanel.setVisibility(View.VISIBLE);
		//Animate it back to position 0
		mApplyPanel.setTranslationY(mApplyPanel.getHeight());
		mApplyPanel.animate().translationY(0);
	}

	/**
	 *  Close apply panel and hide keyboard
	 */
	private void closeApplyPanel() {
		//hide keyboard
		InputMethodManager imm = (InputMethodManager) Utils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields are hidden because either may hold focus.
		imm.hideSoftInputFromWindow(mApplyEmailET.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mApplyNameET.getWindowToken(), 0);
	
		// The short delay lets the keyboard go away before the panel slides down, so the slide
		// uses the panel's final height.
		mApplyPanel.postDelayed(new Runnable() {
			@Override
			public void run() {
				//Alternative could be set to GONE
				mApplyPanel.animate().translationY(mApplyPanel.getHeight());
			}
		}, 100);
	}
	
	@Override
	public String getShareText() {
		return mShareET.getText().toString();
	}

	/**
	 * Handle both open online and open offline
	 */
	private OnClickListener mOpenOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// offline case and article is not on the device
			if(!Utils.isOnline() && mArticleOfflinePath.length() <= 0) {
				Toast.makeText(Utils.getContext(), Utils.getResources().getString(R.string.can_not_open), Toast.LENGTH_LONG).show();
			}
			else {
				// The receiver is told which item is being opened so its download events can be
				// matched to this popup.
				mDownloadReceiver.setCurrentItemId(mArticleId);
				ContentUtils.getInst().open(Utils.getContext(), mArticleId);
			}
		}
	};

	/**
	 * Add the item to or remove it from the library
	 */
	private OnClickListener mToggleLibraryOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Saving offline is refused, but removing from the library is still allowed offline.
			if(!Utils.isOnline() && !mIsMyLibrary){
				Toast.makeText(mActivity, Utils.getResources().getString(R.string.can_not_save), Toast.LENGTH_LONG).show();
			}
			else if(mActivity != null && mArticleId != null){
				if(mContentType == ContentType.JOB) {
					DatabaseHelper.getInstance().modifyMineJob(mArticleId, !mIsMyLibrary, mActivity);
				}
				else {
					DatabaseHelper.getInstance().modifyMine(mArticleId, !mIsMyLibrary, mActivity);
				}
				closePopup();
			}
		}

	};

	/**
	 * Share is only allowed when there is an internet connection
	 */
	private OnClickListener mShareExtendedClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Utils.isOnline()) {
				// Social posting runs on a background thread so the network calls do not block the
				// UI; the switches and text are read from that thread after the popup starts
				// closing.
				Thread t = new Thread() {

					@Override
					public void run() {
						if (mTwitterSw.isChecked()) {
							// 1 = Twitter
							SocialHelper.getInst(mActivity).share(1, mShareET.getText().toString());
						}
						if (mLinkedInSw.isChecked()) {
							// 2 = LinkedIn
							SocialHelper.getInst(mActivity).share(2, mShareET.getText().toString());
						}
					}
				};
				t.start();

				closePopup();
			}
			else {
				Toast.makeText(mActivity, Utils.getResources().getString(R.string.can_not_share), Toast.LENGTH_LONG).show();				
			}
		}
	};

	/**
	 * Make email button appear and disappear based on switches
	 */
	private OnCheckedChangeListener mShareSwitchesListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Share and email are exclusive: with any social switch on, the share button shows and
			// email hides.
			mShareExtVi.setVisibility(mTwitterSw.isChecked() || mLinkedInSw.isChecked() ? View.VISIBLE : View.GONE);
			mEmailVi.setVisibility(mTwitterSw.isChecked() || mLinkedInSw.isChecked() ? View.GONE : View.VISIBLE);
		}
	};

	/**
	 * Click listener for share via email
	 */
	private OnClickListener mEmailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Utils.shareByEmail(mActivity, mShareET.getText().toString());
		}
	};

	/**
	 * Click listener for play podcast
	 */
	private OnClickListener mPlayPodcastClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Data is reloaded so the offline path reflects a download that may have finished
			// since the popup opened.
			loadArticleData();
			//Start podcast playback
			PodcastController controller = mActivity;
			//Offline and not downloaded
			if (!Utils.isOnline() && mArticleOfflinePath.length() <= 0) {
				if(mActivity != null) {
					Toast.makeText(mActivity, mActivity.getString(R.string.can_not_open), Toast.LENGTH_LONG).show();
				}
			}
			//If music is playing then we have already opened a podcast
			else if (MusicUtils.isPlaying()) {
				//Open the playlist at the selected position
				MusicUtils.open(MusicUtils.getSongListForCursor(mPodcastCursor), mPodcastPos);
			} else if (mActivity != null && controller.getService() != null) {
				controller.setPodcastSelected(true);
				//Nothing is playing so open a new playlist
				Quicklist.getInstance().open(MusicUtils.getSongListForCursor(mPodcastCursor), mPodcastPos);
				if (controller.getPlayer().getVisibility() != View.VISIBLE) {
					controller.showPlayer();
				}
			}			
		}
	};

	/**
	 * Click listener for play video
	 */
	private OnClickListener mPlayVideoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			loadArticleData();
			//Open video, unless offline and not downloaded
			if (!Utils.isOnline() && mArticleOfflinePath.length() <= 0) {
				Toast.makeText(mActivity, mActivity.getString(R.string.can_not_open), Toast.LENGTH_LONG).show();
			} else {
				ContentUtils.getInst().open(mActivity, mArticleId);
			}			
		}
	};
	
	/**
	 * Click listener for apply button
	 */
	private OnClickListener mApplyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openApplyPanel();
		}
	};	

	/**
	 * Interested in hearing about articles that have been downloaded
	 */
	private class LibraryDownloadReceiver extends EpubDownloadReceiver {

		public LibraryDownloadReceiver(Context context) {
			super(context);
		}

		@Override
		public void onStart(String contentId) {
			super.onStart(contentId);
			// While offline, a started download only shows a message and the progress bar is not
			// started.
			if(!Utils.isOnline()){
				Toast.makeText(Utils.getContext(), Utils.getContext().getResources().getString(R.string.please_connect), Toast.LENGTH_LONG).show();				
			}
			else if (mArticleId.equals(contentId)) {				
				initUpdateListItem();
			}
		}

		@Override
		public void onFinish(String contentId, int status) {
			super.onFinish(contentId, status);
			// The bar is hidden on any finish, whether or not the event is for the shown item.
			mCurrentDownloadProgress.setVisibility(View.GONE);
		}

		@Override
		public void onProgress(String contentId, int progress) {
			super.onProgress(contentId, progress);
			if (mArticleId.equals(contentId)) {
				updateProgressListItem(progress);
			}
		}
	}

	/**
	 * Setup listener for download updates
	 */
	private void setupDownloadListener() {
		mDownloadReceiver = new LibraryDownloadReceiver(Utils.getContext());
		Utils.registerDownloadReceiver(mActivity, mDownloadReceiver);
	}	

	/**
	 * Remove download receiver when popup is closed
	 */
	private void removeDownloadListener() {
		try {
			// The receiver may already be gone, which the platform reports as
			// IllegalArgumentException; that is logged and ignored.
			mActivity.unregisterReceiver(mDownloadReceiver);
		} catch (IllegalArgumentException exc) {
			LogUtils.LOGE(TAG, "Cannot remove listener: ", exc);
		}
	}

	/**
	 * Close the topmost open panel (apply, share or the popup itself)
	 * @return true if a panel was closed, false otherwise
	 */
	public boolean canGoBack() {
		boolean wasClosed = false;
		//Check if apply panel is visible
	    if (mApplyPanel.getTranslationY() == 0 && mApplyPanel.getVisibility() == View.VISIBLE) {
	        closeApplyPanel();
	        wasClosed = true;
	    } else if (mSharePanel.getTranslationY() == 0 && mSharePanel.getVisibility() == View.VISIBLE) {
	    	// check if share panel is visible
			closeSharePanel();
			wasClosed = true;
		} else if (mPopupView.getTranslationY() == 0 && mPopupView.getVisibility() == View.VISIBLE) {
			// check visibility of main popup view
			closePopup();
			wasClosed = true;
		}
		return wasClosed;
	}

	/**
	 * Actual visual update for progress
	 * @param progress
	 */
	private void updateProgressListItem(int progress) {
		mCurrentDownloadProgress.setVisibility(View.VISIBLE);
		mCurrentDownloadProgress.setIndeterminate(false);
		// Values of 0 and 1 leave the bar at its previous progress.
		if (progress > 1) {
			mCurrentDownloadProgress.setProgress(progress);
		}
	}

	private void initUpdateListItem() {
		// Indeterminate until the first progress event gives a real value.
		mCurrentDownloadProgress.setIndeterminate(true);
		mCurrentDownloadProgress.setVisibility(View.VISIBLE);
	}

	public enum ContentType {
		EPUB, PODCAST, VIDEO, JOB
	}
}
