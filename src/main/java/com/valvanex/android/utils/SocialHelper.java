/*
 * getInst keeps one process-wide helper and points it at the latest caller's context, and getUtil
 * creates and caches one SocialUtil per network number. share posts at once when that SocialUtil
 * holds an access token. Otherwise it asks the service for a request token, builds the sign-in
 * address and opens SocialActivity with the network number as request code. A later verifyAuth on
 * the same cached SocialUtil exchanges the verifier for an access token, using the request token
 * kept there. Each network's endpoints lie under its name appended to the social_url setting.
 */
package com.valvanex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.valvanex.android.ui.tablet.SocialActivity;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Shares text on Twitter (1) and LinkedIn (2) through their OAuth 1.0a services, whose address
 * is the social_url setting. A network not signed in to yet shows its sign-in page in
 * SocialActivity first; the caller's activity posts the text when it returns.
 */
public class SocialHelper {

    private static final String TAG = LogUtils.makeLogTag(SocialHelper.class);

    public static final String PREF_SOCIAL_URL = "social_url";
    public static final String DEFAULT_SOCIAL_URL = "http://social.example/";
    private static final String CALLBACK = "http://app-callback.example";

    /**
     * These arrays are indexed by network number, so slot 0 holds no entry and only 1 and 2 have
     * one. A number outside 0 to 2 throws ArrayIndexOutOfBoundsException in SocialUtil's
     * constructor.
     */
    private static final String[] NETWORKS = {null, "twitter", "linkedin"};
    private static final String[] CONSUMER_KEYS = {null, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_LINKEDIN_CONSUMER_KEY"};
    private static final String[] CONSUMER_SECRETS = {null, "YOUR_TWITTER_CONSUMER_SECRET", "YOUR_LINKEDIN_CONSUMER_SECRET"};

    private static SocialHelper sInstance;

    private Context mContext;
    private final SparseArray<SocialUtil> mUtils = new SparseArray<SocialUtil>();

    public static synchronized SocialHelper getInst(Context context) {
        if (sInstance == null) {
            sInstance = new SocialHelper();
        }
        // Each call replaces the context, so share starts the sign-in from whichever caller came
        // last, while the cached SocialUtils and their tokens are kept.
        sInstance.mContext = context;
        return sInstance;
    }

    /**
     * Synchronized, so concurrent callers for the same network get one SocialUtil and share its
     * tokens.
     */
    public synchronized SocialUtil getUtil(int network) {
        SocialUtil util = mUtils.get(network);
        if (util == null) {
            util = new SocialUtil(network);
            mUtils.put(network, util);
        }
        return util;
    }

    /**
     * Call off the main thread: it talks to the network's service.
     */
    public void share(final int network, String text) {
        SocialUtil util = getUtil(network);
        try {
            // The token here was either loaded from UserUtils in the constructor or set by
            // verifyAuth.
            if (util.getAccessToken() != null) {
                // SocialUtil.share throws when the service refuses the post, and the catch below
                // logs that.
                util.share(text);
                return;
            }
            final Intent signIn = new Intent(mContext, SocialActivity.class);
            // This fetches a request token over the network, which is why share must run off the
            // main thread.
            signIn.putExtra("url", util.getAuthorizationUrl());
            signIn.putExtra("requestCode", network);
            if (mContext instanceof Activity) {
                final Activity activity = (Activity) mContext;
                // share runs on a background thread, so the start of the activity is posted to the
                // UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivityForResult(signIn, network);
                    }
                });
            } else {
                // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an
                // activity, and no result comes back to it.
                signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(signIn);
            }
        } catch (Exception e) {
            // Network, token and refusal failures alike end here, so the caller gets no signal
            // beyond the log.
            LogUtils.LOGE(TAG, "Share failed", e);
        }
    }

    /**
     * One network's OAuth service and tokens; a stored access token is used again.
     */
    public class SocialUtil {
        private final String mBase;
        private final OAuthService mService;
        /**
         * Only getAuthorizationUrl sets this, so verifyAuth must follow it on the same instance.
         */
        private Token mRequestToken;
        private Token mAccessToken;

        SocialUtil(int network) {
            String url = PreferenceManager.getDefaultSharedPreferences(Utils.getContext())
                    .getString(PREF_SOCIAL_URL, DEFAULT_SOCIAL_URL);
            // A trailing slash is added only when missing, so both base and base/ give
            // base/twitter/ for network 1.
            mBase = (url.endsWith("/") ? url : url + "/") + NETWORKS[network] + "/";
            mService = new ServiceBuilder().provider(new NetworkApi(mBase)).apiKey(CONSUMER_KEYS[network])
                    .apiSecret(CONSUMER_SECRETS[network]).callback(CALLBACK).build();
            // A stored token restores an earlier sign-in without the web page, and its secret is
            // read under the same network number.
            String token = UserUtils.getAuthToken(network);
            if (token != null) {
                mAccessToken = new Token(token, UserUtils.getAuthSecret(network));
            }
        }

        String getAuthorizationUrl() {
            mRequestToken = mService.getRequestToken();
            return mService.getAuthorizationUrl(mRequestToken);
        }

        /**
         * Trades the verifier that the sign-in page handed back for the access token.
         */
        public String verifyAuth(String verifier) {
            // Sends the pending request token with the verifier to the access_token endpoint. The
            // token string is returned and the secret stays inside mAccessToken.
            mAccessToken = mService.getAccessToken(mRequestToken, new Verifier(verifier));
            return mAccessToken.getToken();
        }

        public Token getAccessToken() {
            return mAccessToken;
        }

        public void share(String text) {
            // Posts the text as the status form field to the network's share endpoint, signed with
            // the access token.
            OAuthRequest request = new OAuthRequest(Verb.POST, mBase + "share");
            request.addBodyParameter("status", text);
            mService.signRequest(mAccessToken, request);
            Response response = request.send();
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Share refused: " + response.getCode());
            }
        }
    }

    /**
     * Places the three OAuth 1.0a endpoints under one network's base address.
     */
    private static class NetworkApi extends DefaultApi10a {
        private final String mBase;

        NetworkApi(String base) {
            mBase = base;
        }

        @Override
        public String getRequestTokenEndpoint() {
            return mBase + "request_token";
        }

        @Override
        public String getAccessTokenEndpoint() {
            return mBase + "access_token";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            // A request token abc gives base + authorize?oauth_token=abc.
            return mBase + "authorize?oauth_token=" + requestToken.getToken();
        }
    }
}
