/*
 * Binds social posts from a cursor into item_social_media rows. newView inflates a row and stores
 * its views in a ViewHolder tag, and bindView later reads that tag to fill the row. Column 1 holds
 * HTML post text, column 5 an optional title, column 6 an optional screen name and column 7 an
 * optional target URL. Each optional column changes what the row shows.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.utils.ImageUtils;

public class SocialMediaAdapter extends CursorAdapter {
  private LayoutInflater mInflater;    //infl.

  public SocialMediaAdapter(Context ctx) {
    super(ctx, null, false);
    mInflater = LayoutInflater.from(ctx);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // Only views created by newView carry a holder; any other view is left untouched.
    ViewHolder holder = (ViewHolder) view.getTag();
    if (holder != null) {
      // Column 1 is rendered as HTML, so markup in the post shows as styled text.
      holder.text.setText(Html.fromHtml(cursor.getString(1)));

      // A null or empty title falls back to the fixed name "Valvanex".
      String title = cursor.getString(5);
      if (title != null && !"".equals(title)) {
        holder.title.setText(title);
      } else {
        holder.title.setText("Valvanex");
      }

      // a screen name marks a Twitter item, otherwise it comes from LinkedIn
      String twScreenName = cursor.getString(6);
      if (twScreenName != null && !"".equals(twScreenName)) {
        holder.screenName.setText(twScreenName);
        ImageUtils.load(holder.thumb, "http://fallback_image", R.drawable.twitter_bird, R.drawable.twitter_bird);
      } else {
        ImageUtils.load(holder.thumb, "http://fallback_image", R.drawable.linkedin_in, R.drawable.linkedin_in);
      }

      // The read-more label is shown only when column 7 holds a non-empty URL.
      String targetUrl = cursor.getString(7);
      if (targetUrl != null && !"".equals(targetUrl)) {
        holder.readMore.setVisibility(View.VISIBLE);
      } else {
        holder.readMore.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    ViewHolder holder = new ViewHolder();
    View v = mInflater.inflate(R.layout.item_social_media, parent, false);
    holder.thumb = (NetworkImageView) v.findViewById(R.id.thumb);
    holder.title = (TextView) v.findViewById(R.id.title);
    holder.text = (TextView) v.findViewById(R.id.text);
    holder.screenName = (TextView) v.findViewById(R.id.screen_name);
    holder.readMore = (TextView) v.findViewById(R.id.read_more);

    v.setTag(holder);
    return v;
  }

  /**
   * Caches the row's child views so bindView skips repeated findViewById lookups.
   */
  private static class ViewHolder {
    NetworkImageView thumb;
    TextView title;
    TextView text;
    TextView screenName;
    TextView readMore;
  }
}
