package com.oblelio.activity.auth;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.OblelioTypefaceSpan;

/**
 * Full-screen terms prompt. It closes itself only after the server answers "/terms_accepted" with
 * HTTP 200.
 */
public class TermsOfUseActivity extends Activity {
	private View mContentView;

	private CheckBox mCheckBoxTermsAccept;

	/**
	 * Acts only on the release of a touch, and consumes every touch event, so the button gets no
	 * click handling.
	 */
	private final View.OnTouchListener mContinueBtnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if ( motionEvent.getAction() != MotionEvent.ACTION_UP ) {
				return true;
			}
			if ( mCheckBoxTermsAccept.isChecked() ) {
				final PostRequest acceptRequest = new PostRequest("/terms_accepted");
				RequestManager.executeHttpRequest(acceptRequest, 
						new AsyncHttpListener() {

					@Override
					public void onHttpResponse(Response res, Object data) {
						// Any status other than 200 leaves the screen open with no message.
						boolean success = res.responseCode == 200;
						if ( success ) {

							//Collect data
							EasyTracker easyTracker = EasyTracker.getInstance(TermsOfUseActivity.this);
							// MapBuilder.createEvent().build() returns a Map of event fields and values
							// that are set and sent with the hit.
							easyTracker.send(MapBuilder
								.createEvent("terms_of_service_update",     // Event category (required)
								"terms_popup_clicked",  // Event action (required)
								null,   // Event label
								null)            // Event value
								 .build());

							TermsOfUseActivity.this.finish(); 

						}
					}

				}, "data");
			}
			else {
				// If the box is unchecked, no request is sent and the terms background flashes
				// instead.
				flashTermsBG();
			}
			return true;
		}
	};

	private void flashTermsBG() {
		final LinearLayout termsBG = (LinearLayout) findViewById(R.id.terms_bg);
		// Fades terms_bg from transparent to white and back. setDuration on the set applies 300 ms
		// to each child, so the flash lasts 600 ms.
		ObjectAnimator colorFade1 = ObjectAnimator.ofObject(termsBG, "backgroundColor", new ArgbEvaluator(), 0x00000000, 0xffffffff);
		ObjectAnimator colorFade2 = ObjectAnimator.ofObject(termsBG, "backgroundColor", new ArgbEvaluator(), 0xffffffff, 0x00000000);
		AnimatorSet as = new AnimatorSet();
		as.playSequentially(colorFade1, colorFade2);
		as.setDuration(300);
		as.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms_of_use);

		// Must be set before onPostCreate, which calls hideSystemUI on it.
		mContentView = findViewById(R.id.fullscreen_content);
		findViewById(R.id.btn_terms_continue).setOnTouchListener(mContinueBtnTouchListener);
		mCheckBoxTermsAccept = (CheckBox) findViewById(R.id.checkBoxTermsAccept);
		final TextView termsText = (TextView) findViewById(R.id.textview_terms);
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		// setMovementMethod above turns the text into a Spannable, which this cast relies on.
		OblelioTypefaceSpan.removeUnderlines((Spannable) termsText.getText());
		
		//Collect data
		EasyTracker easyTracker = EasyTracker.getInstance(TermsOfUseActivity.this);
		// MapBuilder.createEvent().build() returns a Map of event fields and values
		// that are set and sent with the hit.
		easyTracker.send(MapBuilder
			.createEvent("terms_of_service_update",     // Event category (required)
			"terms_popup_shown",  // Event action (required)
			null,   // Event label
            null)            // Event value
			 .build());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Hide the system UI once the activity has been created.
		hideSystemUI();
	}

	@Override
	protected void onResume() {
		// Hiding is applied again on every resume, not only after creation.
		hideSystemUI();
		super.onResume();
	}
	
	private void hideSystemUI() {
		// With IMMERSIVE_STICKY the bars show briefly on an edge swipe and hide again.
		// LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION keep the layout from shifting when they appear.
		mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Does nothing; the checkbox state is read directly when the continue button is touched.
	 */
	public void onTermsChecked(View cb) {

	}

}
