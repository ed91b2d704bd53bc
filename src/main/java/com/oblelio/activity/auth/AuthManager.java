package com.oblelio.activity.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.splunk.mint.Mint;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.User;
import com.oblelio.model.UserTag;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.PostRequest;
import com.oblelio.net.Request;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.Const;
import com.oblelio.util.OblelioLocationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles logging the user in and out and keeps track of their authentication information.
 */
public class AuthManager implements AsyncHttpListener {

	/**
	 * Action names for authorization (used for showing the authorization dialog)
	 */
	public static enum Action {
		THANK, ADD_TO_LIST, COMMENT, POST_DISCOVERY, FOLLOW, 
	}

	private static final String TAG = AuthManager.class.getSimpleName();

	private static AuthManager globalAuthManager;

	// Shared preferences and request parameter keys.
	private static final String CACHE_NAME = "OblelioAuthPrefs";
	private static final String USERNAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";
	private static final String FACEBOOK_ACCESS_TOKEN_KEY = "fbac";
	private static final String UID_KEY = "uid";
	private static final String TOKEN_KEY = "token";
	private static final String DISPLAY_NAME_KEY = "display_name";
	private static final String LOCATION_KEY = "location";
	private static final String WEBSITE_KEY = "website";
	private static final String BIO_KEY = "bio";
	private static final String EMAIL_KEY = "email";
	private static final String IS_ADMIN_KEY = "is_admin";
	private static final String IS_AUTH_KEY = "isAuthenticated";
	private static final String HAS_FB_KEY = "hasFB";
	private static final String HAS_TWITTER_KEY = "hasTwitter";
	private static final String HAS_TUMBLR_KEY = "hasTumblr";
	private static final String HAS_EMAIL_KEY = "hasEmail";
	private static final String DISCOVERY_COUNT_KEY = "discovery_count";
	private static final String LOGIN_TYPE_KEY = "loginType";
	

	// Parsed JSON variables.
	private static final String USER_KEY = "user";
	private static final String SHARING_KEY = "sharing";
	private static final String FACEBOOK_KEY = "facebook";
	private static final String TWITTER_KEY = "twitter";
	private static final String TUMBLR_KEY = "tumblr";
	private static final String NAME_KEY = "displayName";

	/**
	 * Strings start empty rather than null, so getters return "" before any login.
	 */
	private String mUid = "", mToken = "", mDisplayName = "", mLocation = "", mWebsite = "", mBio = "", mEmail = "", mLoginType="";
	private boolean isAuthenticated = false;
	private boolean hasFBAuthorization = false;
	private boolean hasTwitterAuthorization = false;
	private boolean hasTumblrAuthorization = false;
	private boolean hasEmailAuthorization = false;
	private int mDiscoveryCount = 0;
	private boolean isAdmin = false;
	
	private User mUser;
	private GetRequest mDetailsRequest;
	private List<UserTag> mFollowingList = new ArrayList<UserTag>();

	private AuthManager() {
		// Just here to prevent the compiler from creating a default constructor.
	}

	/**
	 * Get the global instance of the AuthManager
	 */
	public synchronized static AuthManager get() {
		if (globalAuthManager == null) {
			globalAuthManager = new AuthManager();
			globalAuthManager.load();
		}
		return globalAuthManager;
	}

	/**
	 * Called when the current Android user also logs into Facebook.
	 * 
	 * @param fbAccessToken
	 *            the Facebook access token
	 */
	public void loginFacebook(String fbAccessToken, OblelioAuthListener authListener) {
		OblelioApplication.log(TAG, "loginFacebook");
		Request loginRequest;
		if (isAuthenticated) {
			loginRequest = new PostRequest("/users/add_facebook");
			((PostRequest) loginRequest).addStringParam(FACEBOOK_ACCESS_TOKEN_KEY, fbAccessToken);
		} else {
			loginRequest = new GetRequest("/users/token_from_fbac");
			((GetRequest) loginRequest).setParam(FACEBOOK_ACCESS_TOKEN_KEY, fbAccessToken);
		}

		RequestManager.executeHttpRequest(loginRequest, this, authListener);
	}

	/**
	 * Called when the current Android user also wants to log in with Twitter
	 * 
	 * @param username
	 *            The user's Twitter username
	 * @param password
	 *            The user's Twitter password
	 * @param follow
	 *            Flag that indicates whether or not to follow Oblelio
	 */
	public void loginTwitter(String username, String password, boolean follow, OblelioAuthListener authListener) {
		PostRequest loginRequest;
		if (isAuthenticated) {
			loginRequest = new PostRequest("/users/add_twitter");
		} else {
			loginRequest = new PostRequest(
					"/users/token_from_twitter_username_password");
		}
		loginRequest.addStringParam(USERNAME_KEY, username);
		loginRequest.addStringParam(PASSWORD_KEY, password);
		loginRequest.addStringParam("follow", Boolean.toString(follow));

		RequestManager.executeHttpRequest(loginRequest, this, authListener);
	}

	/**
	 * Called when the current Android user also wants to log in with Tumblr
	 * 
	 * @param username
	 *            The user's Tumblr username
	 * @param password
	 *            The user's Tumblr password
	 */
	public void loginTumblr(String username, String password, OblelioAuthListener authListener) {
		PostRequest loginRequest = new PostRequest("/users/add_tumblr");
		loginRequest.addStringParam(USERNAME_KEY, username);
		loginRequest.addStringParam(PASSWORD_KEY, password);

		RequestManager.executeHttpRequest(loginRequest, this, authListener);
	}

	/**
	 * Called when the user attempts to login using their email address
	 * 
	 * @param email
	 *            The user's email
	 * @param password
	 *            The user's Oblelio password
	 */
	public void loginEmail(String email, String password, String displayName, OblelioAuthListener authListener) {
		PostRequest loginRequest = new PostRequest("/users/token_from_email_password");
		loginRequest.addStringParam(EMAIL_KEY, email);
		loginRequest.addStringParam(PASSWORD_KEY, password);
		// The display name is sent only when non-empty, so a plain sign-in omits it.
		if (displayName != null && displayName.length() > 0) {
			loginRequest.addStringParam(DISPLAY_NAME_KEY, displayName);
		}
		RequestManager.executeHttpRequest(loginRequest, this, authListener);
	}
	public void loginEmail(String email, String password, OblelioAuthListener authListener) {
		loginEmail(email, password, null, authListener);
	}

	@Override
	public void onHttpResponse(Response response, Object data) {
		completeLogin(response, (OblelioAuthListener)data);
	}

	/**
	 * This should only be called when the auth manager makes the login request, not by other methods.
	 */
	private void completeLogin(Response response, OblelioAuthListener authListener) {
		JSONObject responseJSON = (JSONObject) response.getProcessedResponse();
		if (!response.hasError() && JSONUtil.isServerOk(responseJSON)) {
			try {
				JSONObject sharing;
				if (!isAuthenticated) {
					JSONObject user = responseJSON.getJSONObject(USER_KEY);
					mUid = user.getString("id");
					mToken = user.getString("auth_token");

					mDisplayName = user.getString(DISPLAY_NAME_KEY);
					mLocation = user.getString(LOCATION_KEY);

					mLoginType = user.getString("login_method");
					// The login method sets only one flag here. Flags for the other linked
					// networks come from the sharing object below.
					switch (mLoginType) {
						case "facebook" :
							hasFBAuthorization = true;
							break;
						case "twitter" :
							hasTwitterAuthorization = true;
							break;
						case "tumblr" :
							hasTumblrAuthorization = true;
							break;
						case "email" :
							hasEmailAuthorization = true;
							break;
						default :
							break;
					}

					sharing = user.getJSONObject(SHARING_KEY);
					isAdmin = user.getBoolean(IS_ADMIN_KEY);
					mDiscoveryCount = user.getInt(DISCOVERY_COUNT_KEY);
					// Set before loadUserData so the flag reflects the new session while the
					// detail request runs; mUid must already hold the new id because the request
					// URL is built from it.
					isAuthenticated = true;
					loadUserData();
				} else {
					sharing = responseJSON.getJSONObject(SHARING_KEY);
				}

				// These checks only ever set flags to true and never clear one; parseConfig is
				// where absent networks get reset to false.
				if (sharing.has(TWITTER_KEY)) {
					hasTwitterAuthorization = true;
				}
				if (sharing.has(FACEBOOK_KEY)) {
					hasFBAuthorization = true;
				}
				if (sharing.has(TUMBLR_KEY)) {
					hasTumblrAuthorization = true;
				}

				isAuthenticated = true;

				save();
			} catch (JSONException e) {
				OblelioApplication.log(TAG, "Did not receive necessary authentication data on login.");
				// A first login that stopped part way keeps nothing of it; any stopped login fails.
				if (!isAuthenticated) {
					logout();
				}
				authListener.loginFailed();
				return;
			}
			if (isAuthenticated) {
				authListener.loginSucceeded();
			} else {
				authListener.loginFailed();
			}
		} else {
			OblelioApplication.log(TAG, "Login failed!");
			if (response.hasError()) {
				OblelioApplication.log(TAG, response.getErr().logMessage());
			} else {
				OblelioApplication.log(TAG, "there was no error message");
			}
			authListener.loginFailed();
		}
	}

	/**
	 * Called when the user wishes to logout of the app.
	 */
	public void logout() {
		mUid = "";
		mToken = "";

		mDisplayName = "";
		mLocation = "";
		mWebsite = "";
		mBio = "";
		mEmail = "";

		mLoginType = "";

		isAuthenticated = false;
		hasFBAuthorization = false;
		hasTwitterAuthorization = false;
		hasTumblrAuthorization = false;
		hasEmailAuthorization = false;
		mDiscoveryCount = 0;
		isAdmin = false;
		mFollowingList = new ArrayList<UserTag>();
		mUser = null;

		LoginManager.getInstance().logOut();
		
		clearCrashAttributes();

		save();
	}

	/**
	 * User opted to unlink their Twitter account
	 */
	public void unlinkTwitter() {
		if (hasTwitterAuthorization) {
			PostRequest unlinkRequest = new PostRequest("/users/" + mUid + "/unlink_twitter");
			Request.execute(unlinkRequest);

			hasTwitterAuthorization = false;

			save();
		}
	}

	/**
	 * User opted to unlink their Facebook account
	 */
	public void unlinkFacebook() {
		if (hasFBAuthorization) {
			PostRequest unlinkRequest = new PostRequest("/users/" + mUid + "/unlink_facebook");
			Request.execute(unlinkRequest);

			hasFBAuthorization = false;

			save();
		}
	}

	/**
	 * When an action is attempted that requires an authenticated user. If the user is not authenticated, an alert dialog prompts them to sign in or sign up.
	 * 
	 * @param action
	 *            the action being attempted (thank, add to list, comment)
	 * @param currentActivity
	 *            the activity that called this
	 */
	public boolean ensureAuthenticated(Action action, Activity currentActivity) {
		if (isAuthenticated()) {
			return true;
		}

		showAuthenticationDialog(action, currentActivity);
		return false;
	}

	/**
	 * Shows dialog to authenticate user for specified action and activity.
	 * 
	 * @param action
	 *            the action being attempted (thank, add to list, comment)
	 * @param activity
	 *            the activity that called this
	 */
	public void showAuthenticationDialog(Action action, final Activity activity) {
		String message;
		switch (action) {
			case THANK:
				message = activity.getResources().getString(R.string.login_thank);
				break;
			case ADD_TO_LIST:
				message = activity.getResources().getString(R.string.login_add_to_list);
				break;
			case COMMENT:
				message = activity.getResources().getString(R.string.login_comment);
				break;
			case POST_DISCOVERY:
				message = activity.getResources().getString(R.string.login_post);
				break;
			case FOLLOW:
				message = activity.getResources().getString(R.string.login_follow);
				break;
			// Unknown actions are logged and fall back to the follow prompt instead of failing.
			default:
				OblelioApplication.logError(TAG, "Unhandled Action type: " + action);
				message = activity.getResources().getString(R.string.login_follow);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_TRADITIONAL);
		builder.setTitle(activity.getResources().getString(R.string.login_welcome));
		builder.setMessage(message);
		builder.setPositiveButton(activity.getResources().getString(R.string.sign_in), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				launchLoginActivity(activity);
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Prompts user to authenticate with their Facebook or Oblelio account, or shows another Oauth screen (i.e. Twitter or Tumblr)
	 * 
	 * @param type
	 *            the type for which we want the user to authenticate (Twitter, FB, etc.)
	 * @param activity
	 *            the activity that called this
	 * @return whether or not the user is currently authenticated for specified type
	 */
	public boolean ensureAuthenticatedWithType(int type, Activity activity) {
		boolean authenticated = true;
		Intent loginIntent = new Intent(activity, LoginActivity.class);

		switch (type) {
			case Const.Activity.AUTH_FACEBOOK:
				if (!hasFBAuthorization) {
					// LoginActivity reads "type": 1 selects Facebook and 3 selects email.
					loginIntent.putExtra(LoginActivity.AUTH_TYPE_EXTRA, LoginActivity.AUTH_TYPE_FB);
					activity.startActivityForResult(loginIntent, Const.Activity.AUTH_FACEBOOK);
					authenticated = false;
				}
				break;
			case Const.Activity.AUTH_EMAIL:
				if (!hasEmailAuthorization) {
					loginIntent.putExtra(LoginActivity.AUTH_TYPE_EXTRA, LoginActivity.AUTH_TYPE_EMAIL);
					activity.startActivityForResult(loginIntent, Const.Activity.AUTH_EMAIL);
					authenticated = false;
				}
				break;
			case Const.Activity.AUTH_TWITTER:
				if (!hasTwitterAuthorization) {
					Intent twitterLoginIntent = new Intent(activity, TwitterLoginActivity.class);
					activity.startActivityForResult(twitterLoginIntent, Const.Activity.AUTH_TWITTER);
					authenticated = false;
				}
				break;
			case Const.Activity.AUTH_TUMBLR:
				if (!hasTumblrAuthorization) {
					Intent tumblrLoginIntent = new Intent(activity, TumblrLoginActivity.class);
					activity.startActivityForResult(tumblrLoginIntent, Const.Activity.AUTH_TUMBLR);
					authenticated = false;
				}
				break;
			default:
				throw new IllegalArgumentException();
		}

		return authenticated;
	}

	/**
	 * Launches appropriate authentication activity for action.
	 */
	private void launchLoginActivity(Activity currentActivity) {
		Intent loginIntent = new Intent(currentActivity, SignupActivity.class);
		// The caller's onActivityResult sees request code 5 for this sign-up flow.
		currentActivity.startActivityForResult(loginIntent, Const.Activity.AUTH_LOGIN_ACTION);
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	public List<UserTag> getFollowingList()
	{
		return mFollowingList;
	}

	/**
	 * Returns true if there is an authorization token associated with Facebook.
	 * 
	 * @return true if there is a Facebook token stored.
	 */
	public boolean hasFB() {
		return hasFBAuthorization;
	}

	public boolean hasTwitter() {
		return hasTwitterAuthorization;
	}

	public boolean hasTumblr() {
		return hasTumblrAuthorization;
	}

	public boolean hasEmail() {
		return hasEmailAuthorization;
	}

	public String getToken() {
		return mToken;
	}

	public String getUid() {
		return mUid;
	}

	public User getUser() {
		return mUser;
	}
	public String getDisplayName() {
		return mDisplayName;
	}
	public void setDisplayName(String name) {
		mDisplayName = name != null ? name : "";
	}

	/**
	 * Returns the user's location, an empty string if not set
	 * 
	 * @return the location
	 */
	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String mLocation) {
		this.mLocation = mLocation != null ? mLocation : "";
	}

	/**
	 * Returns the user's profile bio, an empty string if not set
	 * 
	 * @return the bio
	 */
	public String getBio() {
		return mBio;
	}

	public void setBio(String newBioString) {
		mBio = newBioString != null ? newBioString : "";
	}

	public String getWebsite() {
		return mWebsite;
	}
	
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String em) {
		mEmail = em;
	}

	public void setWebsite(String mWebsite) {
		this.mWebsite = mWebsite != null ? mWebsite : "";
	}
	public int getDiscoveryCount() {
		return mDiscoveryCount;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	/**
	 * Email and the following list are not persisted, so after a restart mEmail stays empty until
	 * loadUserData or setEmail fills it. The display name is stored under "displayName", not the
	 * server's "display_name". commit() writes synchronously.
	 */
	private void save() {
		SharedPreferences.Editor editor = OblelioApplication.getAppContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(UID_KEY, mUid);
		editor.putString(TOKEN_KEY, mToken);
		editor.putString(NAME_KEY, mDisplayName);
		editor.putString(LOCATION_KEY, mLocation);
		editor.putString(WEBSITE_KEY, mWebsite);
		editor.putString(BIO_KEY, mBio);
		editor.putString(LOGIN_TYPE_KEY, mLoginType);
		editor.putBoolean(IS_AUTH_KEY, isAuthenticated);
		editor.putBoolean(HAS_FB_KEY, hasFBAuthorization);
		editor.putBoolean(HAS_TWITTER_KEY, hasTwitterAuthorization);
		editor.putBoolean(HAS_TUMBLR_KEY, hasTumblrAuthorization);
		editor.putBoolean(HAS_EMAIL_KEY, hasEmailAuthorization);
		editor.putInt(DISCOVERY_COUNT_KEY, mDiscoveryCount);
		editor.putBoolean(IS_ADMIN_KEY, isAdmin);
		editor.commit();
	}

	/**
	 * This should be the first method called during startup. Pulls data from shared preferences and loads it into local fields.
	 */
	private void load() {
		SharedPreferences prefs = OblelioApplication.getAppContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
		mUid = prefs.getString(UID_KEY, "");
		mToken = prefs.getString(TOKEN_KEY, "");
		mDisplayName = prefs.getString(NAME_KEY, "");
		mLocation = prefs.getString(LOCATION_KEY, "");
		mWebsite = prefs.getString(WEBSITE_KEY, "");
		mBio = prefs.getString(BIO_KEY, "");
		mLoginType = prefs.getString(LOGIN_TYPE_KEY, "");
		isAuthenticated = prefs.getBoolean(IS_AUTH_KEY, false);
		hasFBAuthorization = prefs.getBoolean(HAS_FB_KEY, false);
		hasTwitterAuthorization = prefs.getBoolean(HAS_TWITTER_KEY, false);
		hasTumblrAuthorization = prefs.getBoolean(HAS_TUMBLR_KEY, false);
		hasEmailAuthorization = prefs.getBoolean(HAS_EMAIL_KEY, false);
		mDiscoveryCount = prefs.getInt(DISCOVERY_COUNT_KEY, 0);
		isAdmin = prefs.getBoolean(IS_ADMIN_KEY, false);
	}

	/**
	 * Requests user data via /users/xxx.json, where xxx is the user's UID
	 */
	public void loadUserData() {
			if (mDetailsRequest != null) {
				RequestManager.cancelRequest(mDetailsRequest);
			}
			mDetailsRequest = new GetRequest("/users/" + mUid + ".json");
			RequestManager.executeHttpRequest(mDetailsRequest, mDetailRequestListener);
			OblelioApplication.log(TAG, "User detail => " + mDetailsRequest);
	}

	/**
	 * Add a follower to the mFollowingList
	 * 
	 * @param user The user that will be added to the following list
	 */
	public void addFollower(User user)
	{
		mFollowingList.add(user.getTag());
	}
	
	/**
	 * Remove a follower from the mFollowingList
	 * 
	 * @param user The user that will be removed from the following list
	 */
	public void removeFollower(User user)
	{
		mFollowingList.remove(user.getTag());
	}
	
	/**
	 * A non-OK server status returns true without changing any field; false is returned only when
	 * the JSON is missing expected objects.
	 */
	private boolean parseUserResponse(JSONObject responseJSON) {
		boolean parsedSuccesfully = true;
		
		try {
			if (JSONUtil.isServerOk(responseJSON)) {
				JSONObject resultJSON = responseJSON.getJSONObject("result");
				JSONObject userJSON = resultJSON.getJSONObject(USER_KEY);
				mUser = User.parseUser(userJSON);
				setDisplayName(mUser.getDisplayName());
				setBio(mUser.getBio());
				setLocation(mUser.getHometown());
				// Unlike the other setters, setEmail stores null as given.
				setEmail(mUser.getEmail());
				setWebsite(mUser.getWebsite());
			}
		} catch (JSONException e) {
			OblelioApplication.log(TAG, "Error parsing user detail json => " + e.toString());
			e.printStackTrace();
			parsedSuccesfully = false;
		}

		return parsedSuccesfully;
	}

	private final RequestManager.RequestListener mDetailRequestListener = new RequestManager.RequestListener() {

		@Override
		public void onHttpResponse(Response response, Object data) {
			parseUserResponse((JSONObject) response.getProcessedResponse());
		}
	};
	
	/**
	 * A config without "sharing" leaves the Facebook, Twitter and Tumblr flags untouched; with it,
	 * each flag is overwritten, including to false. The email flag is never changed here.
	 */
	public void parseConfig(JSONObject config) {
		JSONObject sharing = null;
		try {
			sharing = config.getJSONObject("sharing");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(sharing != null) {
			hasFBAuthorization = sharing.has("facebook");
			hasTwitterAuthorization = sharing.has("twitter");
			hasTumblrAuthorization = sharing.has("tumblr");
		}
		
		// The list is replaced only when the key is present. A malformed entry ends the reading, and
		// the list keeps the entries read before it.
		if(config.has("following_users")) {
			try {
				JSONArray followingArray = config.getJSONArray("following_users");
				mFollowingList.clear();
				for(int i = 0; i < followingArray.length(); ++i) {
					JSONObject user = followingArray.getJSONObject(i);
					String displayName = user.getString("display_name");
					String id = user.getString("id");
					UserTag usertag = new UserTag(displayName, id);
					mFollowingList.add(usertag);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		save();
	}
	
	/**
	 * Uses the current in-memory values, so it is meaningful only after load or a completed login.
	 */
	public void initCrashAttributes() {
		//Mint.setUserIdentifier - sets secondary user identifier, for example, a username or unique ID
		Mint.setUserIdentifier(mUid);
		Mint.addExtraData("username", mDisplayName);
		Mint.addExtraData("email", mEmail);
		Mint.addExtraData("GPS enabled", String.valueOf(OblelioLocationManager.get().isGPSEnabled()));
		Mint.addExtraData("Network location enabled", String.valueOf(OblelioLocationManager.get().isNetworkLocationEnabled()));
		Mint.addExtraData("DeviceMemoryClassBucket", Integer.toString(OblelioApplication.getDeviceMemoryClass()));
		Mint.addExtraData("DeviceMemoryClassValue", Integer.toString(OblelioApplication.getDeviceMemoryClassValue()));
	}

	/**
	 * Resets the crash-report identity so later reports are not tied to the signed-out user.
	 */
	private void clearCrashAttributes() {
		//Mint.setUserIdentifier - sets secondary user identifier, for example, a username or unique ID
		Mint.setUserIdentifier("notLoggedIn");
		Mint.addExtraData("username", null);
		Mint.addExtraData("email", null);
	}
}
