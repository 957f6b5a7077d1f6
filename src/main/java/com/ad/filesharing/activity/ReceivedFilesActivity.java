/*
 * Shows received files as a vertical list. onCreate inflates the layout, sets up the toolbar with
 * an up arrow and a banner ad, and hands the RecyclerView a ReceivedFilesAdapter built with this
 * activity.
 */
package com.ad.filesharing.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ad.filesharing.adapter.ReceivedFilesAdapter;
import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filetransfer.datasharing.R;

public class ReceivedFilesActivity extends BannerAdActivity {
	public TextView noFilesText;
	private Toolbar toolbar;
	private RecyclerView filesView;
	private ReceivedFilesAdapter adapter;

	LinearLayout adsLayout;

	// View initializations
	private void initViews(){
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.received_files);
		getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
		// Initialize the views
		filesView = findViewById(R.id.files_view);
		noFilesText = findViewById(R.id.no_files_received_texts);
		noFilesText.setTypeface(GlobalApplication.primaryTypeface);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_received_files);

		// Runs first because the RecyclerView configured below is assigned there.
		initViews();
		adsLayout = findViewById(R.id.ads_layout);
		setupBanner(this, adsLayout);

		// Initialize the adapter for received files
		adapter = new ReceivedFilesAdapter(this);

		// Initialize layoutmanager
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);

		// Set up the list layout of recyclerview
		filesView.setLayoutManager(layoutManager);
		// Tells RecyclerView that adapter changes never resize the list view itself, so it can
		// skip a full relayout.
		filesView.setHasFixedSize(true);
		filesView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like the back key. The method returns false for every item, home
		// included.
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}
		return false;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			// getCurrentFocus is null when no view holds focus; the resulting NullPointerException
			// is caught and only printed.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(),
					0);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

}
