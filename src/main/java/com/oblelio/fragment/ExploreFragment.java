/*
 * Shows the Explore screen: on each resume until a page has been loaded, it fetches a JSON list of
 * result groups from a fixed endpoint, parses it into inner Block and LinkSection objects plus a
 * featured image link, and builds the screen's views from them. loadData starts the request and
 * shows a spinner. The response callback hides the spinner, parses the data, and calls render only
 * if onPause has not set the cancel flag in the meantime. The first parsed block fills a grid of
 * picture tiles two per row, and each later block becomes a titled list of text links. Taps on the
 * camera button, search bar, tiles and links start other activities or open a link URL with a view
 * intent.
 */
package com.oblelio.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.JumpToActivity;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.view.AsyncDiscoveryImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment for the Explore tab
 */
public class ExploreFragment extends StandardNavigationFragment {
	/**
	 * Request path for the page data; the response must hold a "results" array whose first entry
	 * carries the featured image and link and whose later entries are parsed as blocks.
	 */
	private static final String mEndpoint = "/discoveries/top.json";
	private final static String TAG = ExploreFragment.class.getSimpleName();
	/**
	 * Kept so that a new loadData call can cancel the request still outstanding from an earlier
	 * one.
	 */
	private GetRequest mDataRequest;
	/**
	 * Becomes true only when a response arrives while the fragment is not paused; render also
	 * refuses to draw while it is false.
	 */
	private boolean mLoadedData = false;
	/**
	 * Blocks parsed from results entries 1 onward; index 0 here feeds the picture grid and the
	 * rest feed the text lists.
	 */
	private List<Block> mBlocks = new ArrayList<Block>();
	/**
	 * Featured image URL, taken with mDiscoDayListURI from the first link of the first results
	 * entry.
	 */
	private String mDiscoDayURI;
	private String mDiscoDayListURI;
	private ProgressBar mLoadingIndicator;
	private LayoutInflater mLayoutInflator;
	/**
	 * Set by onPause and cleared by loadData; the request itself keeps running, so the callback
	 * checks this to decide whether to render.
	 */
	private boolean mLoadingCancelled = false;

	public static Fragment newInstance() {
		return new ExploreFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflator,
			final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View v = inflator.inflate(R.layout.explore, container, false);

		return v;
	}

	/**
	 * Retrieve necessary resources after the fragment has been created
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get the layout inflator
		mLayoutInflator = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// mLayoutInflator, set just above, is used by render and both build methods, so rendering
		// relies on this method having run first.
		Button cameraButton;

		// Set up the camera button
		cameraButton = (Button) getView()
				.findViewById(R.id.explore_camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraActivity = new Intent(getActivity(),
						ChooseSourceActivity.class);
				// Each tap starts a new ChooseSourceActivity; no result is requested back.
				startActivity(cameraActivity);
			}
		});

		// Set up the loading indicator
		mLoadingIndicator = (ProgressBar) getView().findViewById(
				R.id.oblelio_loading);

		// Setup the search bar
		TextView searchBar = (TextView) getView().findViewById(
				R.id.explore_search_bar);

		// Taps on the bar and on the surrounding search frame below both open JumpToActivity.
		searchBar.setTypeface(OblelioApplication.getDefaultFont());
		searchBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent jumpToActivity = new Intent(getActivity(),
						JumpToActivity.class);
				startActivity(jumpToActivity);

			}
		});

		// Setup the search image
		FrameLayout frameLayout = (FrameLayout) getView().findViewById(
				R.id.explore_search_frame);
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent jumpToActivity = new Intent(getActivity(),
						JumpToActivity.class);
				startActivity(jumpToActivity);

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Once a response has arrived while shown, the page is not reloaded on later resumes.
		if (!mLoadedData) {
			loadData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only marks loading as cancelled; the request is left running, and its response is parsed
		// but not rendered.
		cancelLoading();
	}

	/**
	 * Show the rotating loading indicator
	 */
	public void showLoadingIndicator() {
		// Called from loadData before the request starts; the main layout is hidden so old content
		// is not shown while waiting. Unlike hideLoadingIndicator, this assumes getView() returns
		// a view.
		mLoadingIndicator.setVisibility(View.VISIBLE);
		TextView loading = (TextView) getView()
				.findViewById(R.id.explore_loading);

		loading.setTypeface(OblelioApplication.getDefaultFontBold());

		LinearLayout mainFrame = (LinearLayout) getView().findViewById(
				R.id.explore_main_layout);
		mainFrame.setVisibility(View.GONE);
	}

	/**
	 * Hide the rotating loading indicator
	 */
	public void hideLoadingIndicator() {
		mLoadingIndicator.setVisibility(View.GONE);

		// The view is null-checked here because this runs from the response callback, which can
		// arrive after onPause.
		View view = getView();
		if (view != null) {
			TextView loading = (TextView) view
					.findViewById(R.id.explore_loading);
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}

			LinearLayout mainFrame = (LinearLayout) view
					.findViewById(R.id.explore_main_layout);
			if (mainFrame != null) {
				mainFrame.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Load the correct data to populate the page
	 */
	private void loadData() {
		// Cleared first so that a response to this request is rendered unless a later onPause sets
		// the flag again.
		mLoadingCancelled = false;

		// An earlier request is cancelled through RequestManager before a new one replaces it in
		// mDataRequest.
		if (mDataRequest != null) {
			RequestManager.cancelRequest(mDataRequest);
		}

		// Show the loading indicator
		showLoadingIndicator();

		mDataRequest = new GetRequest(mEndpoint);
		RequestManager.executeHttpRequest(mDataRequest,
				new RequestManager.RequestListener() {
					@Override
					public void onHttpResponse(Response response, Object data) {
						// Called before the cancel check, so the spinner is hidden even when the
						// response will not be rendered.
						hideLoadingIndicator();
						// This is set whether or not parsing succeeds, so onResume will not
						// request again after a response that came while shown. One that came
						// after onPause is not rendered, so onResume loads the page again.
						mLoadedData = !mLoadingCancelled;
						// The response is parsed even when loading was cancelled, so the blocks
						// and discovery URLs are stored; only the rendering is skipped.
						final boolean successfulParse = parseExploreResponse((JSONObject) response
								.getProcessedResponse());
						// Rendering needs both conditions; after a failed parse the main layout is
						// shown again with whatever an earlier render left in it.
						if (!mLoadingCancelled && successfulParse) {
							render();
						}
					}

				});

		OblelioApplication.log(TAG, "Explore => " + mDataRequest);
	}

	/**
	 * Cancel the loading request
	 */
	private void cancelLoading() {
		// The flag is read in the response listener in loadData; nothing is done to the request
		// itself.
		mLoadingCancelled = true;

	}

	/**
	 * Render the page
	 */
	private void render() {
		// Nothing is drawn until a response has been accepted and at least one block parsed;
		// mBlocks.get(0) below needs the list to be non-empty.
		if (!mLoadedData || mBlocks.size() == 0) {
			return;
		}

		final View v = getView();

		// Discovery
		AsyncDiscoveryImageView discovery = (AsyncDiscoveryImageView) v
				.findViewById(R.id.explore_discovery);
		// The featured image opens mDiscoDayListURI, the link taken from the same results entry as
		// the image.
		discovery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent urlIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(mDiscoDayListURI));
				startActivity(urlIntent);
			}
		});
		if (mDiscoDayURI != null) {
			// Replaces each "fixedw" in the URL with "fixedw_large_4x" before the image loads as
			// EXPLORE_FULL; the field keeps the changed URL.
			mDiscoDayURI = mDiscoDayURI.replace("fixedw", "fixedw_large_4x");

			discovery.loadImage(mDiscoDayURI,
					AsyncDiscoveryImageView.ImagePlacement.EXPLORE_FULL);
		}

		// Picture header
		TextView pictureHeader = (TextView) v
				.findViewById(R.id.explore_picture_header);
		pictureHeader.setTypeface(OblelioApplication.getDefaultFont());
		// Block 0 names the picture grid; its title is shown upper-cased.
		pictureHeader.setText(mBlocks.get(0).getTitle().toUpperCase());

		// Picture Block
		final Block pictureBlock = mBlocks.get(0);
		final LinearLayout pictureContainer = (LinearLayout) v
				.findViewById(R.id.explore_picture_container);
		final RelativeLayout topPictureContainer = (RelativeLayout) v
				.findViewById(R.id.explore_top_picture_container);

		// Sections are taken two at a time, left and right, and each pair reads both index i and i
		// + 1. For example, six sections give three rows: row 0 goes into the top container with
		// the arrow, and rows 1 and 2 go into pictureContainer.
		for (int i = 0; i < pictureBlock.getSections().size(); i += 2) {
			LinkSection linkSectionLeft = pictureBlock.getSections().get(i);
			LinkSection linkSectionRight = pictureBlock.getSections()
					.get(i + 1);

			LinearLayout row = new LinearLayout(getActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);
			// The 1-pixel bottom padding here and the 1-pixel inner padding set on each tile below
			// leave a thin gap between rows and a 2-pixel gap between the two tiles.
			row.setPadding(0, 0, 0, 1);

			if (i != 0) {
				pictureContainer.addView(row);
			} else {
				topPictureContainer.addView(row);

				// Only the first row gets the arrow, placed top-centre over that row in the
				// RelativeLayout.
				ImageView sectionArrow = new ImageView(getActivity());
				sectionArrow.setImageDrawable(getResources().getDrawable(
						R.drawable.section_arrow));

				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				topPictureContainer.addView(sectionArrow, relativeParams);
			}

			View layoutLeftPicture;
			// A section titled exactly "Top Trovers" is drawn as a four-image tile, and any other
			// title gets a single large image; the right-hand section below gets the same test.
			if ("Top Trovers".equals(linkSectionLeft.getTitle())) {
				layoutLeftPicture = buildTopTroversSection(linkSectionLeft);
			} else {
				layoutLeftPicture = buildPictureSection(linkSectionLeft);
			}
			layoutLeftPicture.setPadding(0, 0, 1, 0);
			row.addView(layoutLeftPicture);

			View layoutRightPicture;
			if ("Top Trovers".equals(linkSectionRight.getTitle())) {
				layoutRightPicture = buildTopTroversSection(linkSectionRight);
			} else {
				layoutRightPicture = buildPictureSection(linkSectionRight);
			}

			layoutRightPicture.setPadding(1, 0, 0, 0);
			row.addView(layoutRightPicture);
		}

		// The rest of the items, which are just sectioned text
		LinearLayout secondaryContainer = (LinearLayout) v
				.findViewById(R.id.explore_secondary_container);

		// Starts at 1 because block 0 was drawn as the picture grid above.
		for (int i = 1; i < mBlocks.size(); i++) {
			Block block = mBlocks.get(i);

			int paddingPixels = (int) (OblelioApplication.dipToPixels(10));
			TextView header = new TextView(getActivity());
			LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			header.setLayoutParams(headerParams);
			header.setGravity(Gravity.CENTER);
			header.setPadding(paddingPixels, paddingPixels, paddingPixels,
					paddingPixels);
			header.setTypeface(OblelioApplication.getDefaultFont());
			header.setTextSize(15);
			header.setTextColor(getResources().getColor(
					R.color.oblelio_secondary_text_gray));
			header.setText(block.getTitle().toUpperCase());
			secondaryContainer.addView(header);

			// Within a block, the first section uses the inflated explore_sectioned_text layout,
			// and each later one is built in code after a border-coloured divider one dp tall. A
			// block with three sections thus adds a header, the inflated entry, divider, text,
			// divider, text, and the closing divider: seven views in all.
			boolean firstTime = true;
			for (final LinkSection section : block.getSections()) {

				if (firstTime) {
					firstTime = false;
					// Inflated with a null parent, so layout params from the XML root are not
					// applied; secondaryContainer gives it default ones when it is added.
					View layout = mLayoutInflator.inflate(
							R.layout.explore_sectioned_text, null);

					TextView textView = (TextView) layout
							.findViewById(R.id.explore_textview);
					textView.setText(section.getTitle());
					textView.setTypeface(OblelioApplication.getDefaultFontBold());
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent urlIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(section.getLink()));
							startActivity(urlIntent);
						}
					});
					secondaryContainer.addView(layout);
				} else {
					View pixelView = new View(getActivity());
					pixelView.setBackgroundColor(getResources().getColor(
							R.color.oblelio_border_color));
					int oneDpInPixels = (int) OblelioApplication
							.dipToPixels(1);

					LinearLayout.LayoutParams pixelParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							oneDpInPixels);
					pixelView.setLayoutParams(pixelParams);

					secondaryContainer.addView(pixelView);

					TextView textView = new TextView(getActivity());
					LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(textViewParams);
					textView.setGravity(Gravity.CENTER);
					int entryPadding = (int) OblelioApplication
							.dipToPixels(15);

					textView.setPadding(entryPadding, entryPadding,
							entryPadding, entryPadding);
					textView.setTypeface(OblelioApplication
							.getDefaultFontBold());
					textView.setTextSize(17);
					textView.setBackgroundColor(getResources().getColor(
							R.color.oblelio_background_gray));
					textView.setTextColor(getResources().getColor(
							R.color.oblelio_main_text));
					textView.setText(section.getTitle());
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent urlIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(section.getLink()));
							startActivity(urlIntent);
						}
					});

					secondaryContainer.addView(textView);
				}
			}

			// Closes each block with a divider whose height is 1 raw pixel, unlike the dp-based
			// dividers between entries.
			View pixelView = new View(getActivity());
			pixelView.setBackgroundColor(getResources().getColor(
					R.color.oblelio_border_color));

			LinearLayout.LayoutParams pixelParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			pixelView.setLayoutParams(pixelParams);

			secondaryContainer.addView(pixelView);
		}
	}

	/**
	 * Parse a JSON response from the server
	 * 
	 * @param responseJSON
	 *            - The JSON response to parse
	 * @return Whether or not the parsing was successful
	 */
	private boolean parseExploreResponse(JSONObject responseJSON) {
		boolean parsedSuccessfully;
		try {
			// Starts true, so a response that fails JSONUtil.isServerOk changes no fields and
			// still returns true; the caller then renders whatever blocks are already held.
			parsedSuccessfully = true;
			if (JSONUtil.isServerOk(responseJSON)) {
				// Get the list of blocks
				JSONArray resultsJSON = responseJSON.getJSONArray("results");
				// Only the first link of the first results entry is used, and its first photo URL
				// becomes the featured image.
				JSONObject links = resultsJSON.getJSONObject(0).getJSONArray(
						"links").getJSONObject(0);
				mDiscoDayListURI = links.getString("link_url");
				mDiscoDayURI = links.getJSONArray("photo_urls").getString(0);

				// Cleared only after the featured fields are read, so an exception there leaves
				// the old blocks in place. An exception in the loop below leaves the list partly
				// filled, and the method returns false.
				mBlocks.clear();

				// Parse the remaining blocks...
				for (int i = 1; i < resultsJSON.length(); i++) {
					Block block = new Block();
					// A block whose own parse fails is left out without failing the whole
					// response.
					if (block.parseFromJSON(resultsJSON.getJSONObject(i))) {
						mBlocks.add(block);
					}
				}
			}
		} catch (JSONException e) {
			parsedSuccessfully = false;
		}
		return parsedSuccessfully;
	}

	/**
	 * Build a 4-picture section
	 * 
	 * @param section
	 *            - The data section to use
	 * @return The view with all of the proper resources populated
	 */
	private View buildTopTroversSection(final LinkSection section) {
		View layout = mLayoutInflator.inflate(
				R.layout.explore_trovers_picture_section, null);

		// The first four URLs fill the views in the order upper left, lower left, upper right,
		// lower right, so the list needs at least four entries; all four views open the section's
		// single link.
		List<String> urls = section.getPhotoURLs();
		AsyncDiscoveryImageView ul = (AsyncDiscoveryImageView) layout
				.findViewById(R.id.explore_upper_left_picture);
		AsyncDiscoveryImageView ll = (AsyncDiscoveryImageView) layout
				.findViewById(R.id.explore_lower_left_picture);
		AsyncDiscoveryImageView ur = (AsyncDiscoveryImageView) layout
				.findViewById(R.id.explore_upper_right_picture);
		AsyncDiscoveryImageView lr = (AsyncDiscoveryImageView) layout
				.findViewById(R.id.explore_lower_right_picture);

		AsyncDiscoveryImageView[] imageViews = { ul, ll, ur, lr };
		for (int i = 0; i < imageViews.length; i++) {
			AsyncDiscoveryImageView imageView = imageViews[i];
			imageView.loadImage(urls.get(i),
					AsyncDiscoveryImageView.ImagePlacement.EXPLORE_QUARTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent urlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(section.getLink()));
					startActivity(urlIntent);
				}
			});
		}

		TextView label = (TextView) layout.findViewById(R.id.explore_label);
		label.setText(section.getTitle());
		label.setTypeface(OblelioApplication.getDefaultFont());

		// Weight 1.0 makes this tile share the row's width equally with its neighbour, which is
		// given the same weight.
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layout.setLayoutParams(rightParams);
		return layout;
	}

	/**
	 * Build a single picture section
	 * 
	 * @param section
	 *            - The data section to use
	 * @return The view with all of the proper resources populated
	 */
	private View buildPictureSection(final LinkSection section) {
		View layout = mLayoutInflator.inflate(
				R.layout.explore_picture_section, null);

		AsyncDiscoveryImageView imageView = (AsyncDiscoveryImageView) layout
				.findViewById(R.id.explore_picture);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent urlIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(section.getLink()));
				startActivity(urlIntent);
			}
		});

		// Only the first photo URL is shown; each "fixedw" in it becomes "fixedw_large" before it
		// is loaded as EXPLORE_HALF.
		String photoURL = section.getPhotoURLs().get(0);
		photoURL = photoURL.replace("fixedw", "fixedw_large");

		imageView.loadImage(photoURL,
				AsyncDiscoveryImageView.ImagePlacement.EXPLORE_HALF);

		TextView leftLabel = (TextView) layout.findViewById(R.id.explore_label);
		leftLabel.setText(section.getTitle());
		leftLabel.setTypeface(OblelioApplication.getDefaultFont());

		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layout.setLayoutParams(leftParams);
		return layout;
	}

	/**
	 * A class representing data for a "Block" section on the explore page
	 */
	class Block {
		/**
		 * Filled by parseFromJSON and never cleared; the caller creates a new Block for each
		 * results entry, so the list holds one entry's sections.
		 */
		private List<LinkSection> sections = new ArrayList<LinkSection>();
		private String title;

		/**
		 * Parses a JSON object and builds the data for this section
		 * 
		 * @param data
		 *            - The data to parse from
		 * @return Whether or not the parsing was successful
		 */
		public boolean parseFromJSON(JSONObject data) {
			// title is stored before "links" is read, so a failure there still leaves it set while
			// the method returns false. A link that fails its own parse is skipped and the rest
			// are kept.
			boolean parsed = false;

			try {
				title = data.getString("title");

				JSONArray linksJSON = data.getJSONArray("links");
				for (int i = 0; i < linksJSON.length(); i++) {
					LinkSection section = new LinkSection();
					if (section.parseFromJSON(linksJSON.getJSONObject(i))) {
						sections.add(section);
					}
				}

				parsed = true;
			} catch (JSONException e) {
			}

			return parsed;
		}

		/**
		 * @return The title of this section
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @return The contents of this section
		 */
		public List<LinkSection> getSections() {
			return sections;
		}
	}

	/**
	 * A class representing a section of a block
	 */
	class LinkSection {
		private String title;
		private String link;
		private List<String> photoURLs = new ArrayList<String>();

		public String getTitle() {
			return title;
		}

		public String getLink() {
			return link;
		}

		public List<String> getPhotoURLs() {
			return photoURLs;
		}

		/**
		 * Parses a JSON representation of a block section from some source
		 * 
		 * @param sectionJSON
		 *            - The JSON to parse
		 * @return Whether or not the parsing was successful
		 */
		public boolean parseFromJSON(JSONObject sectionJSON) {
			// Succeeds only when title, link_url and photo_urls are all read. A failure partway
			// can leave some photo URLs added, but the caller drops the section when false is
			// returned.
			boolean parsed = false;

			try {
				title = sectionJSON.getString("title");
				link = sectionJSON.getString("link_url");

				JSONArray photosJSON = sectionJSON.getJSONArray("photo_urls");
				for (int i = 0; i < photosJSON.length(); i++) {
					String photoURL = photosJSON.getString(i);
					photoURLs.add(photoURL);
				}

				parsed = true;
			} catch (JSONException e) {

			}

			return parsed;
		}

		@Override
		public String toString() {
			// Shows only the title and link; photo URLs are left out.
			return "Title:" + title + " Link: " + link;
		}
	}
}
