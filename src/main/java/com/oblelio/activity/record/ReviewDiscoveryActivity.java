/*
 * Lets the user review a captured discovery (its image, place and details text) and post it as a
 * new upload with optional Facebook, Twitter and Tumblr sharing. When opened through
 * newEditIntent, it instead resends or deletes an already-uploaded discovery. The Discovery read
 * from the intent is the shared state: the details field writes its body back on every change, a
 * place-picker result replaces it, and postDiscovery sends it. Share choices live in
 * SharedPreferences, are re-applied to the switches by updateShareUI, and missing accounts are
 * linked through AuthManager with the outcome arriving in onActivityResult. Posting with Facebook
 * on may first stop to request publish_actions, then resume through onSessionStateChange from the
 * login callback or from onResume.
 */
package com.oblelio.activity.record;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.NearbyDiscoveryGridActivity;
import com.oblelio.activity.OblelioFragmentActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.model.Discovery;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.DeleteRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.net.UploadDiscoveryRequest;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.util.ImageHelper;
import com.oblelio.util.PostDiscoveryHelper;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.AsyncDiscoveryImageView;
import com.oblelio.view.MenuButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReviewDiscoveryActivity extends OblelioFragmentActivity implements
		TextWatcher, AsyncHttpListener {

	private static final String TAG = ReviewDiscoveryActivity.class.getSimpleName();
	/**
	 * Created in onCreate and registered with LoginManager so Facebook login results reach
	 * mPermissionsCallback; it is fed activity results only in one branch of onActivityResult.
	 */
	private CallbackManager mCallbackManager;

	// Menu items
	MenuItem postMenuItem, doneMenuItem;

	/**
	 * Milliseconds; used both for the image grow/shrink animation and for how long the details
	 * field stays flashed before its transition is reversed.
	 */
	private static final int IMAGE_GROW_DURATION = 300;

	/**
	 * Current image state flipped by onImageClicked; true means the text and lower sections have
	 * been animated down to zero weight.
	 */
	private boolean mImageIsFullscreen = false;

	/**
	 * Only compared against in onActivityResult, where a result with this request code skips all
	 * handling.
	 */
	private static final int FACEBOOK_CODE = 77;

	/**
	 * Application-wide preferences file holding the three share flags.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Set once the user opens the place picker; from then on a back press in create mode asks for
	 * exit confirmation instead of leaving.
	 */
	private boolean mHasClickedPlace;

	private TextView termsText;

	private TextView locationText;
	private TextView locationAddressText;
	private EditText detailsEdit;
	private Switch facebookShareCheckBox;
	private Switch twitterShareCheckBox;
	private Switch tumblrShareCheckBox;

	private TextView facebookText;
	private TextView twitterText;
	private TextView tumblrText;

	private ImageView facebookIcon;
	private ImageView twitterIcon;
	private ImageView tumblrIcon;

	/**
	 * The discovery being reviewed; null when the intent carried none, in which case
	 * updateDiscoveryUI leaves the fields alone and postDiscovery re-reads the extra.
	 */
	private Discovery discovery;
	
	/**
	 * Set by onSessionStateChange once publish_actions is granted, so later posts skip the
	 * permission request.
	 */
	private boolean mGotPermission;

	/**
	 * True between asking for publish_actions and seeing it granted; a cancelled or failed login
	 * leaves it true, so a later onResume that finds the permission still posts.
	 */
	private boolean mRequestedPermission;

	/* Boolean flag indicating if we're in Edit mode (functioning to edit an already-uploaded discovery) or not */
	private boolean isEditMode;

	/**
	 * The PRE_EXISTING flag is what makes onCreate enter edit mode, hiding the sharing section and
	 * showing the delete button.
	 */
	public static Intent newEditIntent(Activity callingActivity, Discovery discovery) {
		Intent editDiscoveryIntent = new Intent(callingActivity, ReviewDiscoveryActivity.class);
		editDiscoveryIntent.putExtra("discovery", discovery);
		editDiscoveryIntent.putExtra(Const.Activity.BundleKeys.PRE_EXISTING, true);
		return editDiscoveryIntent;
	}
	
    /**
     * Once Post has asked for publish_actions, posts as soon as the current token holds it. It is
     * reached from a successful Facebook login and from every onResume that finds a token, so the
     * token must be non-null here.
     */
    private void onSessionStateChange() {
    	// Clearing the flag before posting keeps a later onResume from posting the same discovery
    	// a second time.
    	if (mRequestedPermission && AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
    		mRequestedPermission = false;
    		mGotPermission = true;
    		postDiscovery();
    	}
    }

    /**
     * Only a successful login continues the post; cancel and error just log and leave the
     * pending-request flag unchanged.
     */
    private final FacebookCallback<LoginResult> mPermissionsCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            OblelioApplication.log("HelloFacebook", "Success!");
            onSessionStateChange();
        }

        @Override
        public void onCancel() {
            OblelioApplication.log("HelloFacebook", "Cancelled");
        }

        @Override
        public void onError(FacebookException e) {
            OblelioApplication.log("HelloFacebook", String.format("Error: %s", e.toString()));
        }
    };
		
	/**
	 * True only when a current token exists, its permission set is non-null and it contains
	 * publish_actions; any missing piece yields false instead of throwing.
	 */
	private boolean hasPublishPermission() {
		return AccessToken.getCurrentAccessToken() != null ?
			AccessToken.getCurrentAccessToken().getPermissions() != null ?
					AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") : false : false;
	}
	
	/**
	 * The flag is set before the login starts so the callback and onResume know a post is waiting
	 * on this permission.
	 */
	private void requestPublishPermission() {
		List<String> permissions = new ArrayList<String>(1);
		permissions.add("publish_actions");
		mRequestedPermission = true;
		LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_final_review);

        // With the callback registered here, any LoginManager login started from this activity
        // reports to mPermissionsCallback.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, mPermissionsCallback);

		mPrefs = getApplicationContext().getSharedPreferences(
				Const.Preferences.PREFS_FILE, Context.MODE_PRIVATE);

		MainBrowseActivity.recordScreen("/record_discovery_review", this);

		// Oblelio-branded fonts
		Typeface normal = OblelioApplication.getDefaultFont();
		Typeface bold = OblelioApplication.getDefaultFontBold();

		// The watcher is attached before updateDiscoveryUI fills the field, so the initial setText
		// also writes the body back into discovery.
		detailsEdit = (EditText) findViewById(R.id.record_details_text);
		detailsEdit.addTextChangedListener(this);
		detailsEdit.setTypeface(normal);

		locationText = (TextView) findViewById(R.id.record_final_review_location);
		locationText.setTypeface(normal);

		locationAddressText = (TextView) findViewById(R.id.record_final_review_location_address);
		locationAddressText.setTypeface(normal);
		
		Button deleteButton = (Button) findViewById(R.id.record_final_review_delete_button);
		deleteButton.setTypeface(bold);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});

		facebookText = (TextView) findViewById(R.id.share_facebook_text);
		facebookText.setTypeface(normal);
		twitterText = (TextView) findViewById(R.id.share_twitter_text);
		twitterText.setTypeface(normal);
		tumblrText = (TextView) findViewById(R.id.share_tumblr_text);
		tumblrText.setTypeface(normal);

		facebookShareCheckBox = (Switch) findViewById(R.id.record_final_review_share_facebook);
		twitterShareCheckBox = (Switch) findViewById(R.id.record_final_review_share_twitter);
		tumblrShareCheckBox = (Switch) findViewById(R.id.record_final_review_share_tumblr);
		
		facebookIcon = (ImageView)findViewById(R.id.record_final_review_share_facebook_icon);
		twitterIcon = (ImageView)findViewById(R.id.record_final_review_share_twitter_icon);
		tumblrIcon = (ImageView)findViewById(R.id.record_final_review_share_tumblr_icon);

		// Applies stored share flags, or linked-account defaults, before edit mode may hide the
		// sharing section.
		updateShareUI();

		termsText = (TextView) findViewById(R.id.terms_of_service_record);
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		ActionBarHelper.setupActionBar(this, getResources().getString(
				R.string.details), true);

        // Can be null when the intent carries no discovery extra; updateDiscoveryUI then leaves
        // the fields empty.
        discovery = getIntent().getParcelableExtra("discovery");
        
        // Edit mode depends only on the PRE_EXISTING extra being true; a missing extras bundle
        // means create mode.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(Const.Activity.BundleKeys.PRE_EXISTING))
        {
        	isEditMode = true;
        	// hide sharing UI components in edit mode
        	findViewById(R.id.record_final_review_sharing_preferences).setVisibility(View.GONE);
        	
        	// Show the delete button when we're in edit mode
        	findViewById(R.id.record_final_review_delete_button).setVisibility(View.VISIBLE);
        }
        
        if (!isEditMode) {
        	// the delete button is only shown in edit mode
        	findViewById(R.id.record_final_review_delete_button).setVisibility(View.GONE);
        }
		updateDiscoveryUI();

		AsyncDiscoveryImageView mImageView = (AsyncDiscoveryImageView) findViewById(R.id.record_final_review_image);
		// The UPLOAD placement is used for new and edited discoveries alike.
		mImageView.loadImage(discovery, AsyncDiscoveryImageView.ImagePlacement.UPLOAD);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Both items use custom action views, so taps are handled by the MenuButton listeners set
        // here.
        getMenuInflater().inflate(R.menu.record_review_menu, menu);
        
        // Create the custom post menu button.
        postMenuItem = menu.findItem(R.id.menu_item_post);
        // Post and Done use the same view id inside their own action views, so each lookup goes
        // through that item's action view.
        MenuButton menuButton = ((MenuButton) postMenuItem.getActionView().findViewById(R.id.menuButton1));
        menuButton.setText(postMenuItem.getTitle());
        
        menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postDiscovery();
			}
		});
        
        // Create the custom "done" editing menu button.
        doneMenuItem = menu.findItem(R.id.menu_item_done);
        MenuButton doneMenuButton = ((MenuButton) doneMenuItem.getActionView().findViewById(R.id.menuButton1));
        doneMenuButton.setText(doneMenuItem.getTitle());
        
        doneMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDoneButtonClicked();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		OblelioApplication.log(TAG, "onActivityResult requestCode => " + requestCode + " resultCode => " + resultCode + " data => " + data);

		// Only successful results are handled, and FACEBOOK_CODE results are skipped entirely; for
		// the three share auth codes a successful link simply turns that share on.
		if (requestCode != FACEBOOK_CODE && resultCode == Activity.RESULT_OK) {
			if (requestCode == Const.Activity.AUTH_FACEBOOK) {
				setFacebookEnabled(true);
			} else if (requestCode == Const.Activity.AUTH_TWITTER) {
				setTwitterEnabled(true);
			} else if (requestCode == Const.Activity.AUTH_TUMBLR) {
				setTumblrEnabled(true);
			} else {
				// If new discovery object was passed back
				if (requestCode != Const.Activity.AUTH_LOGIN_ACTION) {
					// Any other code except the login action, such as the place picker's
					// LOCATE_PHOTO, is read as returning an updated discovery in the data extras.
					if (data != null) {
						discovery = data.getParcelableExtra("discovery");
						updateDiscoveryUI();
						
						// The Facebook callback manager sees only results that reach this branch:
						// RESULT_OK, non-null data and none of the handled auth codes.
						mCallbackManager.onActivityResult(requestCode, resultCode, data);
						
					}
					// Share switches are re-read from preferences even when no data came back.
					updateShareUI();
				}
			}
		}
	}
	
	/**
	 * Confirms, then sends a DELETE for the discovery (id 42 gives /discoveries/42.json); the
	 * screen finishes with discovery_deleted set only when the server answers OK.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);

		dialogBuilder
				.setMessage("Delete discovery?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final ProgressDialog progressDialog = ProgressDialog.show(
								ReviewDiscoveryActivity.this, "", "Deleting discovery...", true, true);
						// Made non-cancelable so the dialog stays up until the response arrives.
						progressDialog.setCancelable(false);

						DeleteRequest deleteRequest = new DeleteRequest("/discoveries/"+ discovery.getId() + ".json");
						RequestManager.executeHttpRequest(deleteRequest, new RequestManager.RequestListener() {

							@Override
							public void onHttpResponse(Response response, Object tag) {
								// Dismissed before the result check so the dialog closes on both
								// success and failure.
								if(progressDialog.isShowing()){
						            progressDialog.dismiss();
						        }
								// A failed delete keeps this screen open and says so.
								if (response.hasError() || !JSONUtil.isServerOk((JSONObject) response.getProcessedResponse())) {
									ToastHelper.showConnectionErrorToast();
									return;
								}
								// Return result to the activity that started this activity
								Intent resultIntent = new Intent();
								resultIntent.putExtra("discovery_deleted", true);
								setResult(RESULT_OK, resultIntent);
								finish();
							}
						});
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		Dialog exitConfirmationDialog = dialogBuilder.create();
		exitConfirmationDialog.show();
	}

	/**
	 * Updates the text in the location and details sections of the screen
	 */
	private void updateDiscoveryUI() {
		// Setting the body here fires afterTextChanged, which stores the same text back;
		// getPlace() must be non-null whenever a discovery is present.
		if (discovery != null) {
			
			detailsEdit.setText(discovery.getBody());
			locationText.setText(discovery.getPlaceName());
			locationAddressText.setText(discovery.getPlace().getLongName());
		}
	}

	public void editLocation(View v) {
		String trackingString = "/record_discovery_geolocating";
		MainBrowseActivity.recordScreen(trackingString, this);

		// Marks the screen as changed so the back key asks for confirmation (see onKeyDown).
		mHasClickedPlace = true;

		Intent locatePhotoIntent = new Intent(ReviewDiscoveryActivity.this,
				PlacePickerActivity.class);
		locatePhotoIntent.putExtra("discovery", discovery);
		// PRE_EXISTING is forwarded only in edit mode, while EDIT_MODE is set in both modes.
		if (isEditMode) {
			locatePhotoIntent.putExtra(Const.Activity.BundleKeys.PRE_EXISTING, true);
		}
		locatePhotoIntent.putExtra(Const.Activity.BundleKeys.EDIT_MODE, true);

		// The chosen place comes back through onActivityResult, whose fallthrough branch reads the
		// returned discovery and refreshes the fields.
		startActivityForResult(locatePhotoIntent, Const.Activity.Record.LOCATE_PHOTO);
	}

	/**
	 * A checked switch turns sharing off; otherwise sharing turns on directly when an account is
	 * linked, or AuthManager linking starts and its success arrives in onActivityResult as
	 * AUTH_FACEBOOK.
	 */
	public void toggleFacebookShare(View v) {
		if (facebookShareCheckBox.isChecked()) {
			setFacebookEnabled(false);
		} else {
			if (AuthManager.get().hasFB()) {
				setFacebookEnabled(true);
			} else {
				AuthManager.get().ensureAuthenticatedWithType(
						Const.Activity.AUTH_FACEBOOK, ReviewDiscoveryActivity.this);
			}
		}
	}

	/**
	 * Same rule as toggleFacebookShare, with the Twitter account check and the AUTH_TWITTER result
	 * code.
	 */
	public void toggleTwitterShare(View v) {
		if (twitterShareCheckBox.isChecked()) {
			setTwitterEnabled(false);
		} else {
			if (AuthManager.get().hasTwitter()) {
				setTwitterEnabled(true);
			} else {
				AuthManager.get().ensureAuthenticatedWithType(
						Const.Activity.AUTH_TWITTER, ReviewDiscoveryActivity.this);
			}
		}
	}

	/**
	 * Same rule for Tumblr, completing through AUTH_TUMBLR.
	 */
	public void toggleTumblrShare(View v) {
		if (tumblrShareCheckBox.isChecked()) {
			setTumblrEnabled(false);
		} else {
			if (AuthManager.get().hasTumblr()) {
				setTumblrEnabled(true);
			} else {
				AuthManager.get().ensureAuthenticatedWithType(
						Const.Activity.AUTH_TUMBLR, ReviewDiscoveryActivity.this);
			}
		}
	}

	/** Utility methods for turning checkboxes on/off */
	private void setFacebookEnabled(boolean bool) {
		// The choice is persisted first with apply(), which writes asynchronously, so
		// updateShareUI sees it later; then the switch, label colour and icon are set to match.
		mPrefs.edit().putBoolean(Const.Preferences.SHARE_FACEBOOK, bool).apply();
		if (bool) { // if true, turn checkbox on
			facebookShareCheckBox.setChecked(true);
			facebookText.setTextColor(getResources().getColor(R.color.oblelio_green));
			facebookIcon.setImageDrawable(getResources().getDrawable(R.drawable.facebook_selected));
		} else {
			facebookShareCheckBox.setChecked(false);
			facebookText.setTextColor(getResources().getColor(R.color.oblelio_main_text));
			facebookIcon.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
		}
	}

	private void setTwitterEnabled(boolean bool) {
		// Mirrors setFacebookEnabled for the Twitter flag, switch, label and icon.
		mPrefs.edit().putBoolean(Const.Preferences.SHARE_TWITTER, bool).apply();
		if (bool) {
			twitterShareCheckBox.setChecked(true);
			twitterText.setTextColor(getResources().getColor(R.color.oblelio_green));
			twitterIcon.setImageDrawable(getResources().getDrawable(R.drawable.twitter_selected));
		} else {
			twitterShareCheckBox.setChecked(false);
			twitterText.setTextColor(getResources().getColor(R.color.oblelio_main_text));
			twitterIcon.setImageDrawable(getResources().getDrawable(R.drawable.twitter));
		}
	}

	private void setTumblrEnabled(boolean bool) {
		// Mirrors setFacebookEnabled for the Tumblr flag, switch, label and icon.
		mPrefs.edit().putBoolean(Const.Preferences.SHARE_TUMBLR, bool).apply();
		if (bool) {
			tumblrShareCheckBox.setChecked(true);
			tumblrText.setTextColor(getResources().getColor(R.color.oblelio_green));
			tumblrIcon.setImageDrawable(getResources().getDrawable(R.drawable.tumblr_selected));
		} else {
			tumblrShareCheckBox.setChecked(false);
			tumblrText.setTextColor(getResources().getColor(R.color.oblelio_main_text));
			tumblrIcon.setImageDrawable(getResources().getDrawable(R.drawable.tumblr));
		}
	}

	// Check mPrefs and switches if the user wants to share to FB/Twitter/Tumblr
	private void updateShareUI() {
		// A stored flag wins, and its true default never applies because the key is known to
		// exist. Without a stored flag the share follows the linked account: a linked Twitter
		// account turns Twitter on, and the setter stores true for next time.
		if (mPrefs.contains(Const.Preferences.SHARE_FACEBOOK)) {
			setFacebookEnabled(mPrefs.getBoolean(Const.Preferences.SHARE_FACEBOOK, true));
		} else {
			setFacebookEnabled(AuthManager.get().hasFB());
		}

		if (mPrefs.contains(Const.Preferences.SHARE_TWITTER)) {
			setTwitterEnabled(mPrefs.getBoolean(Const.Preferences.SHARE_TWITTER, true));
		} else {
			setTwitterEnabled(AuthManager.get().hasTwitter());
		}

		if (mPrefs.contains(Const.Preferences.SHARE_TUMBLR)) {
			setTumblrEnabled(mPrefs.getBoolean(Const.Preferences.SHARE_TUMBLR, true));
		} else {
			setTumblrEnabled(AuthManager.get().hasTumblr());
		}
	}

	/** Upload the user's photo and details to the server */
	private void postDiscovery() {
		// Fall back to the intent extra if the discovery field is not set
		if (discovery == null) {
			discovery = getIntent().getParcelableExtra("discovery");
		}

		// Empty or whitespace-only bodies are rejected (three spaces trim to an empty string). The
		// field background then fades over 200 ms, reverses when the 300 ms timer ends, and
		// nothing is uploaded.
		if (discovery.getBody().length() == 0
				|| "".equals(discovery.getBody().trim())) {
			// Flash the details field to show that text is required
			TransitionDrawable transition = (TransitionDrawable) detailsEdit
					.getBackground();
			transition.startTransition(200);
			// Tick interval equals the duration, so onFinish is the only callback that does work.
			new CountDownTimer(IMAGE_GROW_DURATION, IMAGE_GROW_DURATION) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					TransitionDrawable transition = (TransitionDrawable) detailsEdit
							.getBackground();
					transition.reverseTransition(200);
				}
			}.start();
			return;
		}

		// Set only when the Facebook check throws UnsupportedOperationException; the upload still
		// goes ahead, but with Facebook sharing off.
		boolean permissionsFailed = false;
		try {
			// Facebook checks apply only when an account is linked and its switch is on; Twitter
			// and Tumblr need no extra permission step here.
			if (AuthManager.get().hasFB() && facebookShareCheckBox.isChecked()) {
				// User has Facebook toggle on but currently lacks publish permission
				if (!mGotPermission) {
					if (!hasPublishPermission()) {
						// Returns before anything is sent; the post resumes from
						// onSessionStateChange once publish_actions is granted, which sets
						// mGotPermission so this branch is skipped next time.
						requestPublishPermission();
						return;
					}						
				} else {
					// With permission already granted, an absent or expired token is only logged
					// and the upload proceeds.
					if (AccessToken.getCurrentAccessToken() == null
							|| AccessToken.getCurrentAccessToken().isExpired()) {
						OblelioApplication.logError(TAG, "Facebook session is not valid or expired");
					}
				}
			}
		} catch (UnsupportedOperationException e) {
			permissionsFailed = true;
			OblelioApplication.logError(TAG, "Facebook unsupported exception, session is null");
		}

		// postMenuItem is assigned in onCreateOptionsMenu, so the options menu must exist before a
		// post reaches this point.
		postMenuItem.setEnabled(false);

		// This activity is the listener, so the server reply arrives in onHttpResponse.
		UploadDiscoveryRequest uploadRequest = new UploadDiscoveryRequest(this);
		uploadRequest.setDiscovery(discovery);
		// Facebook sharing is requested only when the permission check did not throw and the
		// switch is on.
		uploadRequest.setShareOnFacebook(!permissionsFailed & facebookShareCheckBox.isChecked());
		uploadRequest.setShareOnTwitter(twitterShareCheckBox.isChecked());
		uploadRequest.setShareOnTumblr(tumblrShareCheckBox.isChecked());

		RequestManager.executeHttpRequest(uploadRequest, this);

		// The creation event is sent for edits as well as new discoveries.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("discovery", "creation", null, null).build());

		// Navigate back to the home screen
		Intent homeIntent = new Intent(ReviewDiscoveryActivity.this,
				MainBrowseActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainBrowseActivity in the task to the
		// front, removing activities above it, instead of stacking a new one.
		homeIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(homeIntent);

		// In edit mode the screen finishes after returning home; for a new discovery the nearby
		// grid opens on top of the home screen.
		if (isEditMode) {
			finish();
		} else {
			// Go to Nearby screen
			Intent nearbyIntent = NearbyDiscoveryGridActivity.newIntent(
					ReviewDiscoveryActivity.this, discovery);
			startActivity(nearbyIntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key counts, and only after a place was picked in
		// create mode; the dialog consumes the press, otherwise default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (mHasClickedPlace && !isEditMode) {
				PostDiscoveryHelper.showExitConfirmationDialog(this);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop so the analytics tracker sees this screen's visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // The Facebook app id comes from resources for app event logging.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
        // Every resume with a token checks for a pending publish request, which picks up a
        // permission granted while this activity was in the background.
        if (AccessToken.getCurrentAccessToken() != null) {
        	onSessionStateChange();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

	/** TextWatcher methods */
	@Override
	public void afterTextChanged(Editable s) {
		// Empty text is written back too, so a cleared field is not posted with the old body.
		// Setting text in updateDiscoveryUI also runs this method, so discovery must be non-null
		// whenever the text changes.
		discovery.setBody(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/** OnClickListener for when user clicks on EditText */
	public void onEditTextClicked(View editText) {
		// Switches the action bar title to the prompt and swaps Post for Done while the details
		// are being typed; the menu and the custom action bar view must already exist.
		ActionBar actionBar = getActionBar();
		TextView title = (TextView)actionBar.getCustomView().findViewById(R.id.action_bar_title);
		title.setText(getResources().getString(R.string.tell_us));
		
		// Toggle the menu
		postMenuItem.setVisible(false);
		doneMenuItem.setVisible(true);
	}
	
	/** Handler that does stuff when the user hits "Done" after editing details text */
	private void onDoneButtonClicked() {		
		// Undoes onEditTextClicked: hides the keyboard, makes the lower section visible, restores
		// the details title and swaps Done back to Post.
		hideSoftKeyboard();
		
		LinearLayout bottomContent = (LinearLayout)findViewById(R.id.record_review_lower_half);
		bottomContent.setVisibility(View.VISIBLE);
		
		ActionBar actionBar = getActionBar();
		TextView title = (TextView)actionBar.getCustomView().findViewById(R.id.action_bar_title);
		title.setText(getResources().getString(R.string.details));
		
		postMenuItem.setVisible(true);
		doneMenuItem.setVisible(false);
	}

	/** Click handler that makes the image grow or shrink when user touches it */
	public void onImageClicked(View editText) {
		// Each tap flips between the two image states.
		animateImageSize(!mImageIsFullscreen);
	}
	// Expands or shrinks the image depending on currently what state the image
	// is in
	private void animateImageSize(boolean fullscreen) {
		// Going fullscreen animates the weight from 1 to 0, shrinking and fading the text
		// container and lower half so the image takes the space; going back runs 0 to 1. At the
		// 150 ms midpoint both weights and both alphas are about 0.5.
		mImageIsFullscreen = fullscreen;

		float fromWeight = 0;
		if (fullscreen)
			fromWeight = 1;
		
		float toWeight = 0;
		if (!fullscreen)
			toWeight = 1;

		ValueAnimator growImageAnimator = ValueAnimator.ofFloat(fromWeight,
				toWeight);
		growImageAnimator.setDuration(IMAGE_GROW_DURATION);
		growImageAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// Views are looked up on every frame, and the one animated value drives
						// layout weight and alpha together.
						LinearLayout textContainer = (LinearLayout) findViewById(R.id.record_details_text_container);
						LinearLayout lowerHalf= (LinearLayout) findViewById(R.id.record_review_lower_half);
						
						LinearLayout.LayoutParams textViewParams = (LinearLayout.LayoutParams) textContainer
								.getLayoutParams();

						float weight = Float
								.parseFloat(animation.getAnimatedValue().toString());
						
						// set the weight of the EditText and the alpha (so it fades in)
						textViewParams.weight = weight;
						textContainer.setLayoutParams(textViewParams);
						
						textContainer.setAlpha(weight);


						LinearLayout.LayoutParams lowerViewParams = (LinearLayout.LayoutParams) lowerHalf
								.getLayoutParams();

						lowerViewParams.weight = weight;
						lowerHalf.setLayoutParams(lowerViewParams);
						
						lowerHalf.setAlpha(weight);

					}
				});
		// The post item is hidden right away, not after the animation, and shown again when
		// shrinking back.
		growImageAnimator.start();

		// Show and hide menus
		postMenuItem.setVisible(!fullscreen);
	}
	
	// TODO: Better common location for hideSoftKeyboard()
	private void hideSoftKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
    	// Hides the keyboard if it is showing, and does nothing otherwise.
    	imm.hideSoftInputFromWindow(detailsEdit.getWindowToken(), 0);
    }

	// TODO: Refactor the following three methods into separate class
	@Override
	public void onHttpResponse(Response response, Object tag) {
		// Only create-mode uploads are post-processed; edit-mode replies are ignored. A null JSON
		// body or any exception while reading results.discovery deletes the draft image; otherwise
		// the draft is renamed for the new id and DISCOVERY_UPLOADED is broadcast locally.
		if (!isEditMode) {
			JSONObject json = (JSONObject) response.getProcessedResponse();
			try {
				if(json == null) {
					OblelioApplication.logError("UPLOADER", "null response from upload discovery request.");
					cleanUpDraft();
					return;
				}
				Discovery d = Discovery.parseDiscovery(json.getJSONObject("results").getJSONObject("discovery"));
				
				// Keeps the uploaded photo cached under its server id, so id 123 becomes 123.png.
				saveDiscoveryPhotoToLocalCacheWithId(d.getId());
				
				// Notify local listeners that the discovery was uploaded
				Intent localBroadcastIntent = new Intent("DISCOVERY_UPLOADED");
				localBroadcastIntent.putExtra("discovery", d);
				
				LocalBroadcastManager myLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
				myLocalBroadcastManager.sendBroadcast(localBroadcastIntent);

			} catch (Exception e) {
				e.printStackTrace();
				cleanUpDraft();
			}
		}
	}

	/**
	 * Returns false and logs when the draft file is missing or the rename fails; the target path
	 * comes from ImageHelper for the id plus .png.
	 */
	private boolean saveDiscoveryPhotoToLocalCacheWithId(String id) {
		OblelioApplication.log("UPLOADER", "replacing draft_discovery.png with id="+id+".png in cache");
		boolean success = false;
		
        String cacheFilePath = ImageHelper.localDraftFileFullPath(this);
		File cacheFile = new File(cacheFilePath);
		if(cacheFile.exists()) {
			String newCacheFilePath = ImageHelper.localDraftFilePathWithName(this, id+".png");
			File newCacheFile = new File(newCacheFilePath);
			success = cacheFile.renameTo(newCacheFile);
		}
		if(!success) {
			OblelioApplication.logError(TAG, "failure renaming draft_discovery to "+id+".png in cache");
		}
		return success;
	}
	
	/**
	 * A null draft path returns false without logging; a missing file or a failed delete returns
	 * false and logs an error.
	 */
	private boolean cleanUpDraft() {
        OblelioApplication.log("UPLOADER", "deleting draft_discovery.png in cache");
		boolean success = false;
		
        String cacheFilePath = ImageHelper.localDraftFileFullPath(this);
        if (cacheFilePath == null) {
        	return false;
        }
		File cacheFile = new File(cacheFilePath);
		if(cacheFile.exists()) {
			success = cacheFile.delete();
		}
		if(!success) {
			OblelioApplication.logError(TAG, "failure deleting draft_discovery in cache");
		}
		return success;
	}
}
