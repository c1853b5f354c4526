/*
 * Binds rows of a contacts cursor to list items, using a tablet or phone row layout. newView
 * inflates the layout and caches its child views in a holder. bindView fills that holder from
 * fixed cursor columns and stores the e-mail and web values as button tags. A single shared click
 * listener reads those tags later and opens either a mailto intent or a browser intent.
 */
package com.valvanex.android.ui.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvanex.android.R;

public class ContactAdapter extends CursorAdapter {

	/**
	 * Only TYPE_TABLET selects item_list_contact in newView; any other value, including
	 * TYPE_PHONE, gets item_list_contact_phone.
	 */
	public static final int TYPE_TABLET = 2;
	public static final int TYPE_PHONE = 1;
	private int mType;
	LayoutInflater mInflater;

	/**
	 * One builder is reused for every bound row to avoid a new allocation per row, so it must be
	 * reset before each use.
	 */
	StringBuilder mStringBuilder;
	// Constructor
	public ContactAdapter(Context context, Cursor c, boolean autoRequery, int type) {
		super(context, c, autoRequery);
		this.mType = type;
		mInflater = LayoutInflater.from(context);
		// mContext is the field inherited from CursorAdapter; the click listener uses it to start
		// activities.
		mContext = context;
		mStringBuilder = new StringBuilder();

	}

	/**
	 * Moves the adapter's own cursor as a side effect, then returns column 1 of that row as a
	 * string.
	 */
	@Override
	public Object getItem(int position) {
		getCursor().moveToPosition(position);
		return getCursor().getString(1);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is the holder set in newView; views without one are left unchanged.
		CareersViewHolder viewHolder = (CareersViewHolder) view.getTag();
		if (viewHolder != null) {
			// Rows alternate backgrounds by cursor position: even rows such as 0 and 2 get
			// item_list_normal, odd rows get item_list_alternative.
			viewHolder.container
			.setBackgroundResource(cursor.getPosition() % 2 == 0 ? R.drawable.item_list_normal
							: R.drawable.item_list_alternative);

			mStringBuilder.setLength(0);
			// Builds "col3, col5[, col4]\nPhone: col11 Fax: col12\nOffice Lead: col10", where
			// column 4 appears only if it is present.
			mStringBuilder.append(cursor.getString(3) + ", ");
			mStringBuilder.append(cursor.getString(5));
			// Column 4 is appended only when set and non-empty.
			if(cursor.getString(4) != null && cursor.getString(4).length()>0){
				mStringBuilder.append(", "+cursor.getString(4));
			}
			mStringBuilder.append("\nPhone: "+cursor.getString(11));
			mStringBuilder.append(" Fax: "+cursor.getString(12));
			mStringBuilder.append("\nOffice Lead: "+cursor.getString(10));

			viewHolder.countryColumn.setText(cursor
					.getString(8));
			viewHolder.cityColumn.setText(cursor.getString(5));
			viewHolder.descriptionColumn.setText(mStringBuilder.toString());
			// The e-mail address from column 13 is stored as the tag, and mOpenIntentClickListener
			// reads it on click.
			viewHolder.emailButton
					.setTag(cursor.getString(13));
			String urlString = cursor.getString(14);
			// The button is made visible first because a recycled row may have been hidden for a
			// previous contact without a URL.
			viewHolder.webButton.setVisibility(View.VISIBLE);
			if(urlString != null && !urlString.isEmpty()){
				viewHolder.webButton.setTag(urlString);
			} else {
				viewHolder.webButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The view is inflated without a parent, so the root layout parameters of the row XML are
		// not applied.
		View view = mInflater.inflate(
				mType == TYPE_TABLET ? R.layout.item_list_contact
						: R.layout.item_list_contact_phone, null);
		CareersViewHolder viewHolder = new CareersViewHolder();
		viewHolder.container = view.findViewById(R.id.contact_row_container);
		viewHolder.countryColumn = (TextView) view
				.findViewById(R.id.contact_row_country_tv);
		viewHolder.cityColumn = (TextView) view
				.findViewById(R.id.contact_row_city_tv);
		viewHolder.descriptionColumn = (TextView) view
				.findViewById(R.id.contact_row_description_tv);
		viewHolder.emailButton = (ImageButton) view
				.findViewById(R.id.contact_row_email);
		viewHolder.webButton = (ImageButton) view
				.findViewById(R.id.contact_row_web);
		// Both buttons share one listener, which decides what to open from the tag's content and
		// not from which button was tapped.
		viewHolder.emailButton.setOnClickListener(mOpenIntentClickListener);
		viewHolder.webButton.setOnClickListener(mOpenIntentClickListener);
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * launch intents from buttons
	 */
	private View.OnClickListener mOpenIntentClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String clickedFlag = (String) v.getTag();
			// Missing tags and tags shorter than 5 characters are ignored.
			if (clickedFlag == null || clickedFlag.length() < 5) {
				return;
			}
			// Any tag that contains '@' is treated as an e-mail address, even if it also looks
			// like a URL.
			if (clickedFlag.contains("@")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				Uri uri = Uri.parse("mailto:" + clickedFlag);
				intent.putExtra(Intent.EXTRA_EMAIL, clickedFlag);

				intent.setData(uri);
				mContext.startActivity(intent);
			} else if (clickedFlag.startsWith("http")
					|| clickedFlag.startsWith("www")) {

				if (clickedFlag.startsWith("www")) {
					clickedFlag = "http://" + clickedFlag;
				}
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse(clickedFlag));
				mContext.startActivity(myIntent);
			}
		}
	};

	/**
	 * Caches the row's child views so bindView avoids a findViewById call on each bind.
	 */
	class CareersViewHolder {
		
		TextView countryColumn;
		TextView cityColumn;
		TextView descriptionColumn;
		ImageButton emailButton;
		ImageButton webButton;
		View container;
		
	}
}
