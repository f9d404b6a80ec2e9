/*
 * Resolves a user's name, profile link and large avatar bitmap, then hands them to whichever
 * supported activity started the load. loadProfile tries the shared image cache first. On a miss
 * it asks the Graph API for name and link, and ProfilePictureTask then downloads and caches the
 * avatar. When there is no access token, FallbackPictureTask does the same with a one-space name.
 * The name and link fields are shared between the Graph callback and the tasks, and the activity
 * field decides, by exact class match, which activity method gets the result or the failure
 * notice.
 */
package app.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.FriendSearchActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import app.util.BitmapCache;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProfileLoader {

    /**
     * Written by the Graph callback and read by the tasks. They persist across calls on the same
     * loader, so a response that lacks a field keeps the value from an earlier load.
     */
    private String userName;
    private String profileLink;
    private ProfilePictureTask pictureTask;
    private FallbackPictureTask blankNameTask;
    /**
     * Receives every result. loadProfile sets it on each call, but startPictureTask and
     * startFallbackTask fill it only while it is still null.
     */
    private Activity activity;

    /**
     * cacheKey selects the cache entry and is passed back to the activity. isPending is forwarded
     * only to FriendsActivity.
     */
    public void loadProfile(final Activity activity, final String userId, final String cacheKey, final boolean isPending) {

        this.activity = activity;

        BitmapCache cached = MainActivity.getCachedImage(cacheKey);
        boolean loaded = false;

        if (cached != null) {

            Bitmap b = cached.getFacebookAvatar();

            // An entry without an avatar counts as a miss. An entry cached with a null bitmap is
            // therefore fetched again.
            if (b != null) {

                loaded = true;

                String name = cached.getUserName();
                String userLink = cached.getUserLink();

                // Dispatch uses exact class equality, so subclasses and other activity types
                // receive nothing. The false argument marks cached data, while the tasks pass true
                // for a fresh download.
                if (this.activity.getClass().equals(FriendsActivity.class)) {

                    ((FriendsActivity) this.activity).onMessageSent(userId, name, userLink, b, cacheKey, false, isPending);

                } else if (this.activity.getClass().equals(FriendSearchActivity.class)) {

                    ((FriendSearchActivity) this.activity).updateUserEntry(userId, name, userLink, b, cacheKey, false);

                } else if (this.activity.getClass().equals(ChatActivity.class)) {

                    ((ChatActivity) this.activity).addComment(userId, name, userLink, b, cacheKey, false);

                } else if (this.activity.getClass().equals(ParticipantPopupActivity.class)) {

                    ((ParticipantPopupActivity) this.activity).onAvatarReady(name, userLink, b);

                } else if (this.activity.getClass().equals(StrategoalActivity.class)) {

                    ((StrategoalActivity) this.activity).onFacebookPosted(userId, name, userLink, b, cacheKey, false);

                }
            }
        }

        // Only a cache miss reaches the network, so a hit never starts a request or a task.
        if (!loaded) {

            // Ensures the SDK is initialized before the access token is read below.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity);
            }

            Bundle params = new Bundle();
            // Limits the Graph response to the two fields the callback reads.
            params.putString("fields", "name,link");

			com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
			// Without a current token, the Graph query is skipped and the fallback task fetches
			// the avatar with a blank name.
			if (accessToken != null) {

				// The path is the user id under the root, so userId "42" gives "/42".
				GraphRequest meRequest = new GraphRequest(accessToken, "/" + userId, params, HttpMethod.GET,
						new GraphRequest.Callback() {

							@Override
							public void onCompleted(GraphResponse response) {

								try {
									JSONObject graphObject = response.getJSONObject();
									// A response without a JSON object leaves both fields
									// unchanged and still starts the picture download.
									if (graphObject != null) {
										try {
											// Each field is read in its own try, so a missing name
											// does not stop the link from being read.
											userName = graphObject.getString("name");
										} catch (JSONException e) { }
										try {
											profileLink = graphObject.getString("link");
										} catch (JSONException e) { }
									}

									Log.e("Facebook", "Response: " + userId + " Name: " + userName);
									// The download starts only after the response, so the task
									// sees the name and link just stored.
									startPictureTask(activity, userId, cacheKey, isPending);

								} catch(Exception e) {

									// Reached when anything above throws, including the start of
									// the task. Only these four activity types are told that the
									// load ended, and ParticipantPopupActivity gets no call.
									if (FacebookProfileLoader.this.activity.getClass().equals(FriendsActivity.class)) {

										((FriendsActivity) FacebookProfileLoader.this.activity).onSendFinished(isPending);


									} else if (FacebookProfileLoader.this.activity.getClass().equals(FriendSearchActivity.class)) {

										((FriendSearchActivity) FacebookProfileLoader.this.activity).onUserLoaded();

									} else if (FacebookProfileLoader.this.activity.getClass().equals(ChatActivity.class)) {

										((ChatActivity) FacebookProfileLoader.this.activity).decrementUnseen();

									} else if (FacebookProfileLoader.this.activity.getClass().equals(StrategoalActivity.class)) {

										((StrategoalActivity) FacebookProfileLoader.this.activity).onFacebookPostDone();

									}
								}
							}
						});

				// An exception thrown while sending is discarded, and the activity is not told.
				try {
					meRequest.executeAsync();
				} catch (Exception e){ }

			} else {

				// No name is available on this path, so the fallback task stores a single space as
				// the name.
				startFallbackTask(activity, userId, cacheKey, isPending);
			}
        }
    }

    /**
     * A loader whose activity is still null adopts the argument. Otherwise the stored activity
     * stays, even if another one is passed.
     */
    public void startPictureTask(final Activity activity, final String userId, final String cacheKey, final boolean isPending) {

        if (this.activity == null) {
            this.activity = activity;
        }

        // setParams overwrites the constructor arguments and must run before execute, because
        // doInBackground reads these fields.
        pictureTask = new ProfilePictureTask("", "", false);
        pictureTask.setParams(userId, cacheKey, isPending);
        pictureTask.execute();

        //sacar la foto del usuario
    }


    public void startFallbackTask(final Activity activity, final String userId, final String cacheKey, final boolean isPending) {

        if (this.activity == null) {
            this.activity = activity;
        }

        blankNameTask = new FallbackPictureTask("", "", false);
        blankNameTask.setParams(userId, cacheKey, isPending);
        blankNameTask.execute();

        //sacar la foto del usuario
    }


    /**
     * Downloads the large avatar, caches it with the current name and link, then reports to the
     * activity. All of this runs in doInBackground, so the activity methods are called on the
     * background thread.
     */
    private class ProfilePictureTask extends AsyncTask<String, Integer, String> {

        private String userId;
        private String cacheKey;
        private boolean isPending;

        public ProfilePictureTask(String userId, String cacheKey, boolean isPending) {
            this.userId = userId;
            this.cacheKey = cacheKey;
            this.isPending = isPending;
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                // Builds the Graph picture address for this user at large size.
                URL fbAvatarUrl = new URL("https://graph.facebook.com/" + this.userId + "/picture?type=large");

                URLConnection connection = fbAvatarUrl.openConnection();
                InputStream is = connection.getInputStream();

                BufferedInputStream bis = new BufferedInputStream(is);

                // decodeStream returns null for data it cannot decode. That null is still cached
                // and dispatched.
                Bitmap finalBitmap = BitmapFactory.decodeStream(bis);

                // Cached before dispatch, so a later loadProfile with the same key finds it as
                // long as the bitmap is non-null.
                MainActivity.cacheImage(this.cacheKey, finalBitmap, userName, profileLink);

                if (FacebookProfileLoader.this.activity.getClass().equals(FriendsActivity.class)) {

                    ((FriendsActivity) FacebookProfileLoader.this.activity).onMessageSent(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true, this.isPending);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(FriendSearchActivity.class)) {

                    ((FriendSearchActivity) FacebookProfileLoader.this.activity).updateUserEntry(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(ChatActivity.class)) {

                    ((ChatActivity) FacebookProfileLoader.this.activity).addComment(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(ParticipantPopupActivity.class)) {

                    ((ParticipantPopupActivity) FacebookProfileLoader.this.activity).onAvatarReady(userName, profileLink, finalBitmap);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(StrategoalActivity.class)) {

                    ((StrategoalActivity) FacebookProfileLoader.this.activity).onFacebookPosted(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true);

                }

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    e.getMessage();
                }

                // Failure notice. ChatActivity and ParticipantPopupActivity are not notified on
                // this path.
                if (FacebookProfileLoader.this.activity.getClass().equals(FriendsActivity.class)) {

                    ((FriendsActivity) FacebookProfileLoader.this.activity).onSendFinished(this.isPending);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(FriendSearchActivity.class)) {

                    ((FriendSearchActivity) FacebookProfileLoader.this.activity).onUserLoaded();

                } else if (FacebookProfileLoader.this.activity.getClass().equals(StrategoalActivity.class)) {

                    ((StrategoalActivity) FacebookProfileLoader.this.activity).onFacebookPostDone();

                }
            }
            // The String result is never set. Every path returns null.
            return null;
        }

        /**
         * Replaces the constructor values and must be called before execute.
         */
        public void setParams(String userId, String cacheKey, boolean isPending) {
            this.userId = userId;
            this.cacheKey = cacheKey;
            this.isPending = isPending;
        }
    }

    /**
     * Does the same download as ProfilePictureTask. It is used when no access token exists, so no
     * Graph name was fetched.
     */
    private class FallbackPictureTask extends AsyncTask<String, Integer, String> {

        private String userId;
        private String cacheKey;
        private boolean isPending;

        public FallbackPictureTask(String userId, String cacheKey, boolean isPending) {
            this.userId = userId;
            this.cacheKey = cacheKey;
            this.isPending = isPending;
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                // Same picture address as the main task, decoded here without an extra buffer.
                URL fbAvatarUrl = new URL("https://graph.facebook.com/" + this.userId + "/picture?type=large");

                URLConnection connection = fbAvatarUrl.openConnection();
                InputStream is = connection.getInputStream();

                Bitmap finalBitmap = BitmapFactory.decodeStream(is);
                // Overwrites the shared name with a single space, which is what gets cached and
                // shown. profileLink keeps whatever an earlier Graph load on this loader stored,
                // or null.
                userName = " ";
                MainActivity.cacheImage(this.cacheKey, finalBitmap, userName, profileLink);

                if (FacebookProfileLoader.this.activity.getClass().equals(FriendsActivity.class)) {

                    ((FriendsActivity) FacebookProfileLoader.this.activity).onMessageSent(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true, this.isPending);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(FriendSearchActivity.class)) {

                    ((FriendSearchActivity) FacebookProfileLoader.this.activity).updateUserEntry(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(ChatActivity.class)) {

                    ((ChatActivity) FacebookProfileLoader.this.activity).addComment(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(ParticipantPopupActivity.class)) {

                    ((ParticipantPopupActivity) FacebookProfileLoader.this.activity).onAvatarReady(userName, profileLink, finalBitmap);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(StrategoalActivity.class)) {

                    ((StrategoalActivity) FacebookProfileLoader.this.activity).onFacebookPosted(this.userId, userName, profileLink, finalBitmap, this.cacheKey, true);

                }

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    e.getMessage();
                }

                // As in the main task, only FriendsActivity, FriendSearchActivity and
                // StrategoalActivity hear about the failure.
                if (FacebookProfileLoader.this.activity.getClass().equals(FriendsActivity.class)) {

                    ((FriendsActivity) FacebookProfileLoader.this.activity).onSendFinished(this.isPending);

                } else if (FacebookProfileLoader.this.activity.getClass().equals(FriendSearchActivity.class)) {

                    ((FriendSearchActivity) FacebookProfileLoader.this.activity).onUserLoaded();

                } else if (FacebookProfileLoader.this.activity.getClass().equals(StrategoalActivity.class)) {

                    ((StrategoalActivity) FacebookProfileLoader.this.activity).onFacebookPostDone();

                }
            }
            // No result value is used, so null is returned on both paths.
            return null;
        }

        /**
         * Must run before execute, since the constructor arguments are only placeholders.
         */
        public void setParams(String userId, String cacheKey, boolean isPending) {
            this.userId = userId;
            this.cacheKey = cacheKey;
            this.isPending = isPending;
        }
    }

}
