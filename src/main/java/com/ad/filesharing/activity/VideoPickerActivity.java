/*
 * Lets the user pick videos from a two-column grid and hands their paths to the send screen.
 * VideoAdapter keeps the chosen paths in selectedPaths. The toolbar's choose button rejects an
 * empty selection with a toast; otherwise it passes the list as the "files_path_array" extra to
 * FileSendActivity and finishes this screen. Each confirmed selection also advances this class's
 * own static interstitial-ad counter.
 */
package com.ad.filesharing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.adapter.VideoAdapter;
import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filetransfer.datasharing.R;

public class VideoPickerActivity extends BannerAdActivity {
	private Toolbar toolbar;
	private ImageButton chooseButton;
	private RecyclerView videosView;
	public TextView noVideosText;
	private VideoAdapter adapter;
	/**
	 * Independent of MainActivity.adShowCounter. An ad shows on calls 1, 3, 5 and so on of this
	 * class's incrementAdCounter.
	 */
	public static int adShowCounter = 0;	// Show ad counter increment

	private AnalyticsTracker analytics;
	LinearLayout adsLayout;

	// View initializations
	private void initViews(){
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.choose_videos);
		getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

		// Initialize views in toolbar
		chooseButton = toolbar.findViewById(R.id.choose_icon);
		videosView = findViewById(R.id.videos_view);
		noVideosText = findViewById(R.id.no_videos_texts);
		noVideosText.setTypeface(GlobalApplication.primaryTypeface);
	}

	// Increment ad show counter
	private void incrementAdCounter(){
		// Example: 0 shows an ad and ends at 1; the next call ends at 2 with no ad; the third sees
		// 2, shows an ad, resets and ends at 1.
		if(adShowCounter == 0 || adShowCounter == 2){
			GlobalApplication.showInterstitialAd();		// Show the ad
			adShowCounter = 0;
		}
		adShowCounter++;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_picker);

		analytics = new AnalyticsTracker(this);

		initViews();
		adsLayout = findViewById(R.id.ads_layout);
		setupBanner(this, adsLayout);

		// Initialize the adapter for videos
		adapter = new VideoAdapter(this, 5);

		// Set up the grid layout of recyclerview
		videosView.setLayoutManager(new GridLayoutManager(this, 2));
		videosView.setAdapter(adapter);

		// Setup the handler for the onclick
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if an array list is empty
				if(adapter.selectedPaths.isEmpty()){
					Toast.makeText(VideoPickerActivity.this, "Please select a video", Toast.LENGTH_SHORT).show();
				}else{
					analytics.trackEvent("Videos Selected", "Confirm Button Tapped");
					// Open the send screen with the selected videos
					Intent changeIntent = new Intent(VideoPickerActivity.this, FileSendActivity.class);
					// The adapter's selectedPaths list is passed as the extra the send screen
					// receives.
					changeIntent.putStringArrayListExtra("files_path_array", adapter.selectedPaths);
					startActivity(changeIntent);
					// Finishing after startActivity means Back from the send screen skips this
					// picker. The ad counter advances after that.
					finish();
					incrementAdCounter();
				}
			}
		});

		// Analytics
		analytics.trackScreen(this, "Video Picker Screen");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// Up closes the picker. Returning false for every item leaves the event unconsumed.
			finish();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		chooseButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			// getCurrentFocus is null when no view holds focus; the NullPointerException this
			// causes is caught and printed.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(),
					0);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
}
