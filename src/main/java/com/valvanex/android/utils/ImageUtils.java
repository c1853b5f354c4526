package com.valvanex.android.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

/**
 * Loads remote images through one Volley queue with an in-memory cache.
 */
public class ImageUtils {

    private static ImageLoader sImageLoader;

    /**
     * Created on first call and kept in the static field, so every load shares one request queue
     * and one cache.
     */
    private static ImageLoader getImageLoader() {
        if (sImageLoader == null) {
            RequestQueue queue = Volley.newRequestQueue(Utils.getContext());
            // The limit counts bytes, as given by sizeOf. A 500 × 500 ARGB_8888 bitmap is
            // 1,000,000 bytes, so about four of those fit before the least recently used one is
            // evicted.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            sImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    // The key is whatever cache key ImageLoader passes in; a hit here answers the
                    // request without going to the network.
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return sImageLoader;
    }

    public static void load(NetworkImageView view, String url) {
        view.setImageUrl(url, getImageLoader());
    }

    /**
     * Shows defaultRes while loading and errorRes when the image can't be had.
     */
    public static void load(NetworkImageView view, String url, int defaultRes, int errorRes) {
        view.setDefaultImageResId(defaultRes);
        view.setErrorImageResId(errorRes);
        view.setImageUrl(url, getImageLoader());
    }

    /**
     * Loads into a plain ImageView; when the image can't be had, errorRes (if any) is shown and
     * the label, if one is given, stands in for the image (dimmed as the image is).
     */
    public static void load(final ImageView view, final TextView label, String url, final int defaultRes, final int errorRes) {
        // A null or empty address goes straight to the error display, and no request is made.
        if (TextUtils.isEmpty(url)) {
            showError(view, label, errorRes);
            return;
        }
        getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // When the image is not cached, ImageLoader first calls onResponse right away with
                // a null bitmap, which shows the default image; a later call brings the bitmap.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (defaultRes != 0) {
                    view.setImageResource(defaultRes);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showError(view, label, errorRes);
            }
        });
    }

    private static void showError(ImageView view, TextView label, int errorRes) {
        if (errorRes != 0) {
            view.setImageResource(errorRes);
        }
        if (label != null) {
            label.setVisibility(View.VISIBLE);
            // The label takes the image's alpha, so a dimmed item's label is dimmed to match.
            label.setAlpha(view.getAlpha());
        }
    }
}
