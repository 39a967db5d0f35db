/*
 * Posts a tweet with an optional image on behalf of native code, signing in through an OAuth
 * activity first when no token is stored. The constructor keeps one instance in a static field,
 * and every static entry point forwards to it, so the constructor must run before any of them. A
 * post goes from tweetPost to onTweetStart, which builds an editable preview, then to a confirm
 * alert, then to contribute, which uploads in the background. Success, failure and cancel each
 * notify native code and reset the shared tweet state through onTweetEnded. The OAuth activity
 * reports back through the On* methods, which resume a pending tweet after a successful sign-in.
 */
package garnelix.shibu.util;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import garnelix.shibu.busulive.MainActivity;
import garnelix.shibuya.busulive.R;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Util class for twitter.
 */
public class TwitterUtils {
    /**
     * Preferences name under which SaveUtils keeps the token and secret pair.
     */
    private static final String PREFERENCE_NAME = "TwitterOAuthActivity";
    private static final String PREFERENCE_TOKEN_KEY = "token";
    private static final String PREFERENCE_TOKEN_SECRET_KEY = "token_secret";

    private static MainActivity mContext = null;
    private static TwitterUtils instance = null;

    /**
     * Activity class launched by authorize to run the OAuth flow.
     */
    private Class mAuthActivity;
    /**
     * Set when the OAuth activity is launched and cleared by the succeed, fail and cancel
     * callbacks, so repeated calls to authorize start only one sign-in at a time.
     */
    private boolean mIsAuthorizing = false;

    private SaveUtils mSaveUtils = null;

    /**
     * True from onTweetStart until onTweetEnded; an OAuth result checks it to decide whether to
     * resume or fail the pending tweet.
     */
    private boolean mIsTweeting = false;
    private String mTweetText = null;

    /**
     * Set only when an image name is given; contribute attaches it as media when it is non-null.
     */
    private File mImageFile = null;

    /**
     * Text read from the EditText at posting time, so the user's edits in the preview replace the
     * original text.
     */
    private String mEditedTweetText = null;
    private EditText mEditText = null;

    private LinearLayout mTweetView = null;

    /**
     * Keeps a second confirm alert from opening while one is up; each button callback clears it.
     */
    private boolean mIsTwitterAlertShowing = false;

    /**
     * Arguments copied by onTweetStart so that its UI-thread runnable can read them.
     */
    private String mText = null;
    private String mImageName = null;

    public TwitterUtils(MainActivity context, Class cls) {
        mSaveUtils = new SaveUtils(context, TwitterUtils.PREFERENCE_NAME);
        mAuthActivity = cls;

        mContext = context;
        instance = this;
    }

    /**
     * Builds a new client on each call, using the consumer key and secret from string resources.
     * It attaches the stored token when one exists, so a token saved after sign-in is picked up by
     * the next call.
     */
    private Twitter getTwitterInstance() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(mContext.getString(R.string.twitter_consumer_key));
        builder.setOAuthConsumerSecret(mContext.getString(R.string.twitter_consumer_secret));

        Configuration configuration = builder.build();
        TwitterFactory factory = new TwitterFactory(configuration);
        Twitter twitter = factory.getInstance();

        if (hasAccessToken()) {
            twitter.setOAuthAccessToken(loadAccessToken());
        }

        return twitter;
    }

    private boolean isAuthorized() {
        return hasAccessToken();
    }

    /**
     * Launches the OAuth activity from the main activity unless a sign-in is already under way.
     */
    private void authorize() {
        if (! mIsAuthorizing) {
            Intent intent = new Intent(mContext, mAuthActivity);
            mContext.startActivity(intent);
            mIsAuthorizing = true;
        }
    }

    /**
     * The OAuth activity requests its tokens with this client, so it uses the same consumer
     * credentials as later posting clients.
     */
    private Twitter onAuthorizeStarted() {
        return getTwitterInstance();
    }

    /**
     * The token is saved before the tweet resumes, so the post from the confirm alert finds it
     * stored.
     */
    private void onAuthorizeSucceeded(AccessToken accessToken) {
        ActivityUtils.ShowToast(mContext, "twitter認証しました");

        storeAccessToken(accessToken);

        if (mIsTweeting) {
            showConfirmAlertView();
        }

        mIsAuthorizing = false;
    }

    private void onAuthorizeFailed() {
        ActivityUtils.ShowToast(mContext, "twitter認証に失敗しました");

        // A tweet waiting on sign-in cannot go on, so it is ended as failed and native code is
        // told.
        if (mIsTweeting) {
            onTweetFailed();
        }

        mIsAuthorizing = false;
    }

    private void onAuthorizeCancelled() {
        ActivityUtils.ShowToast(mContext, "twitter認証がキャンセルされました");

        mIsAuthorizing = false;
    }

    private void clearAuthorization() {
        clearAccessToken();
    }

    /**
     * Storing AccessToken
     * @param accessToken AccessToken.
     */
    private void storeAccessToken(AccessToken accessToken) {
        mSaveUtils.saveString(PREFERENCE_TOKEN_KEY, accessToken.getToken());
        mSaveUtils.saveString(PREFERENCE_TOKEN_SECRET_KEY, accessToken.getTokenSecret());
    }

    /**
     * Removing stored AccessToken
     */
    private void clearAccessToken() {
        mSaveUtils.delete(PREFERENCE_TOKEN_KEY);
        mSaveUtils.delete(PREFERENCE_TOKEN_SECRET_KEY);
    }

    /**
     * Loading stored AccessToken
     * @return AccessToken, or null if none is stored
     */
    private AccessToken loadAccessToken() {
        String token = mSaveUtils.loadString(PREFERENCE_TOKEN_KEY, null);
        String tokenSecret = mSaveUtils.loadString(PREFERENCE_TOKEN_SECRET_KEY, null);

        // Both parts must be stored. If either is missing, for example after clearAccessToken, the
        // result is null and the user counts as not signed in.
        return (token != null && tokenSecret != null) ? new AccessToken(token, tokenSecret) : null;
    }

    /**
     * Checking whether an AccessToken is stored
     * @return has AccessToken OR NOT
     */
    private boolean hasAccessToken() {
        return (loadAccessToken() != null);
    }

    /**
     * Tweet Processes
     * @param text Tweet text
     * @param imagefile Image file name
     * @param url not used
     */
    public void tweetPost(String text, String imagefile, String url) {
        // onTweetStart posts its UI work before the runnable below is posted, so the preview view
        // already exists when the confirm alert is shown.
        onTweetStart(text, imagefile);

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a stored token the tweet stays pending, and onAuthorizeSucceeded opens
                // the confirm alert instead.
                if (isAuthorized()) {
                    showConfirmAlertView();
                } else {
                    authorize();
                }
            }
        });
    }

    private void showConfirmAlertView() {
        if (! mIsTwitterAlertShowing) {
            mIsTwitterAlertShowing = true;

            AlertUtils.ShowAlertView(
                    "twitterへ投稿する",
                    mTweetView,
                    "投稿する",
                    "キャンセル",
                    "再認証する",
                    new AlertUtils.AlertCallbacks() {
                        @Override
                        public void alertPositiveCallback() {
                            contribute();
                            mIsTwitterAlertShowing = false;
                        }

                        @Override
                        public void alertNegativeCallback() {
                            onTweetCancelled();
                            mIsTwitterAlertShowing = false;
                        }

                        @Override
                        public void alertNeutralCallback() {
                            // The token is dropped and sign-in restarts while mIsTweeting stays
                            // true, so a successful sign-in reopens this alert.
                            clearAuthorization();
                            authorize();
                            mIsTwitterAlertShowing = false;
                        }
                    });
        }
    }

    /**
     * Shows the native progress indicator, reads the current preview text and posts in the
     * background with a fresh client. The indicator is hidden in onPostExecute whatever the
     * outcome.
     */
    private void contribute() {
        MainActivity.Native_ShowIndicator("投稿中...");

        mEditedTweetText = mEditText.getText().toString();
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                StatusUpdate status = new StatusUpdate(mEditedTweetText);

                // Media is added only when onTweetStart resolved an image file.
                if (mImageFile != null) {
                    status.setMedia(mImageFile);
                }

                try {
                    Twitter twitter = getTwitterInstance();
                    twitter.updateStatus(status);
                    return true;
                } catch (Exception e) {
                    ActivityUtils.ShowToast(mContext, "投稿に失敗しました");
                    // the tweet state is kept so the failure alert can retry
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                MainActivity.Native_HideIndicator();

                if (result) {
                    onTweetSucceeded();
                    ActivityUtils.ShowToast(mContext, "twitterへ投稿しました");
                } else {
                    // The tweet state is still set here, so retry can call contribute again with
                    // the same image and the text last read from the preview.
                    showPostFailedAlertView();
                }
            }
        };
        task.execute();
    }

    /**
     * Retry posts again, giving up ends the tweet as failed, and the third button clears the token
     * and signs in again. After a successful sign-in, the tweet resumes at the confirm alert.
     */
    private void showPostFailedAlertView() {
        AlertUtils.ShowAlertView(
                "",
                "投稿に失敗しました。通信環境を確認してください",
                "リトライ",
                "投稿をやめる",
                "認証を再度行う",
                new AlertUtils.AlertCallbacks() {
                    @Override
                    public void alertPositiveCallback() {
                        contribute();
                    }

                    @Override
                    public void alertNegativeCallback() {
                        onTweetFailed();
                    }

                    @Override
                    public void alertNeutralCallback() {
                        clearAuthorization();
                        authorize();
                    }
                }
        );
    }

    private void onTweetStart(String text, String imageName) {
        mText = text;
        mImageName = imageName;

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsTweeting = true;
                mTweetText = mText;

                // The preview is a vertical layout holding the image, when there is one, above an
                // editable copy of the text.
                mTweetView = new LinearLayout(mContext);
                mTweetView.setOrientation(LinearLayout.VERTICAL);

                // 画像あれば表示
                if (mImageName != null && mImageName.length() > 0) {
                    ImageView image = new ImageView(mContext);
                    mImageFile = ActivityUtils.GetFileFromBitmapFileName(mContext, mImageName);

                    image.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                    mTweetView.addView(image);
                }

                // テキストの追加
                mEditText = new EditText(mContext);
                mEditText.setText(mTweetText);
                mTweetView.addView(mEditText);

                mEditedTweetText = mText;
            }
        });
    }

    private void onTweetSucceeded() {
        shareSuccessCallbackJni();
        onTweetEnded();
    }

    private void onTweetFailed() {
        shareFailureCallbackJni();
        onTweetEnded();
    }

    private void onTweetCancelled() {
        shareCancelCallbackJni();
        onTweetEnded();
    }

    /**
     * Runs after each of the success, failure and cancel callbacks, then clears the staged text,
     * image and views so the next tweet starts with nothing staged.
     */
    private void onTweetEnded() {
        shareAlwaysCallbackJni();

        mTweetText = null;
        mImageFile = null;
        mEditText = null;
        mEditedTweetText = null;
        mTweetView = null;

        mIsTweeting = false;
    }

    /**
     * C++ Native Methods.
     */
    public static void Native_TwitterPost(String text, String imageName, String url) {
        // Entry point for native code; it forwards to the instance made by the constructor, which
        // must already exist.
        instance.tweetPost(text, imageName, url);
    }

    /**
     * OAuth Callbacks
     */
    public static boolean IsAuthorized() {
        // Used by the OAuth activity; true only when both token parts are stored.
        return instance.isAuthorized();
    }

    public static Twitter OnAuthorizeStarted() {
        return instance.onAuthorizeStarted();
    }

    public static void OnAuthorizeSucceeded(AccessToken accessToken) {
        instance.onAuthorizeSucceeded(accessToken);
    }

    public static void OnAuthorizeFailed() {
        instance.onAuthorizeFailed();
    }

    public static void OnAuthorizeCancelled() {
        instance.onAuthorizeCancelled();
    }

    /**
     * Tweet Callbacks
     */
    public static native void shareSuccessCallbackJni();
    /**
     * These callbacks are implemented in native code. onTweetFailed calls this one, while
     * shareAlwaysCallbackJni follows every outcome through onTweetEnded.
     */
    public static native void shareFailureCallbackJni();
    public static native void shareAlwaysCallbackJni();
    public static native void shareCancelCallbackJni();
}
