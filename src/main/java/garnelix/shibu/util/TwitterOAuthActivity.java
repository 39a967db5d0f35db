/*
 * Runs the Twitter OAuth sign-in as a short-lived screen. On start it fetches a request token in
 * the background and opens the authorization URL in another app. When an intent carrying the
 * callback URL comes back, it trades the verifier for an access token. Each outcome is reported to
 * the static callbacks of TwitterUtils, and then the activity finishes. The Twitter client and
 * request token from the first step are kept in fields and must exist before the callback intent
 * is handled.
 */
package garnelix.shibu.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import garnelix.shibuya.busulive.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Activity class for Twitter OAuth
 */
public class TwitterOAuthActivity extends Activity {
    /**
     * Query parameter on the callback URI that carries the verifier; when it is absent, the user
     * is treated as having declined.
     */
    public static final String INTENT_VERIFIER_QUERY_KEY = "oauth_verifier";

    /**
     * Loaded from resources in onCreate. Both the request-token call and the prefix check on
     * incoming intents use it, so the two always match.
     */
    private String mCallbackURL;

    private Twitter mTwitter;
    private RequestToken mRequestToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_oauth);

        mCallbackURL = getString(R.string.twitter_callback_url);

        // A stored token means there is nothing to do, so the activity closes without contacting
        // the service.
        if (TwitterUtils.IsAuthorized()) {
            finish();
        } else {
            // OAuth Async Process
            startAuthorize();
        }
    }

    private void startAuthorize() {
        mTwitter = TwitterUtils.OnAuthorizeStarted();
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    ActivityUtils.DebugPrint(mCallbackURL);
                    // This network call runs off the UI thread, and the token is kept for the
                    // exchange in onNewIntent.
                    mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
                    return mRequestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    e.printStackTrace();

                    // failure is reported once in onPostExecute
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {
                // A null URL means the request-token step threw.
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    // 起動失敗
                    TwitterUtils.OnAuthorizeFailed();
                    finish();
                }
            }
        };

        task.execute();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents whose data does not start with the callback URL are ignored and leave the
        // activity open.
        if (intent != null
                && intent.getData() != null
                && intent.getData().toString().startsWith(mCallbackURL)) {
            String verifier = intent.getData().getQueryParameter(INTENT_VERIFIER_QUERY_KEY);
            if (verifier == null) {
                TwitterUtils.OnAuthorizeCancelled();
                finish();
            } else {
                AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
                    @Override
                    protected AccessToken doInBackground(String... params) {
                        AccessToken accessToken = null;
                        try {
                            // Uses the request token saved by startAuthorize; params[0] is the
                            // verifier passed to execute.
                            accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
                        } catch (TwitterException e) {
                            e.printStackTrace();
                        }

                        return accessToken;
                    }

                    @Override
                    protected void onPostExecute(AccessToken accessToken) {
                        if (accessToken != null) {
                            TwitterUtils.OnAuthorizeSucceeded(accessToken);
                            finish();
                        } else {
                            TwitterUtils.OnAuthorizeFailed();
                            finish();
                        }
                    }
                };

                task.execute(verifier);
            }
        }
    }
}
