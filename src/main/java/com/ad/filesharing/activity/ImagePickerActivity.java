/*
 * Shows device images in a three-column grid for multiple selection and forwards the chosen paths
 * to the send screen. The adapter holds the selection in its selectedPaths list. The toolbar's
 * choose button reads that list, starts FileSendActivity with those paths under the key the send
 * screen reads, closes this screen and resets the application's global state.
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

import com.ad.filesharing.adapter.ImageAdapter;
import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filetransfer.datasharing.R;

public class ImagePickerActivity extends BannerAdActivity {

    /**
     * Public field holding the empty-state message, styled with the app typeface in initViews.
     */
    public TextView noImagesText;
    private Toolbar toolbar;
    private ImageAdapter adapter;
    private RecyclerView imagesView;
    private ImageButton chooseButton;
    private AnalyticsTracker analytics;
    LinearLayout adsLayout;

    /*Initialize layout fields*/
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_images);

        /*Set shadow to toolbar*/
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        //Get a reference to the custom menu item from the toolbar
        chooseButton = toolbar.findViewById(R.id.choose_icon);
        imagesView = findViewById(R.id.images_view);
        noImagesText = findViewById(R.id.no_images_texts);
        noImagesText.setTypeface(GlobalApplication.customTypeface);
    }

    private void resetGlobalState() {
        GlobalApplication.resetState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        analytics = new AnalyticsTracker(ImagePickerActivity.this);
        /*Initialize the fields of the layout*/
        initViews();

        adsLayout = findViewById(R.id.ads_layout);
        super.setupBanner(this, adsLayout);

        adapter = new ImageAdapter(this, 30);
        // Three columns; setHasFixedSize tells the RecyclerView that item changes do not resize
        // the view itself.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        imagesView.setLayoutManager(gridLayoutManager);
        imagesView.setHasFixedSize(true);
        imagesView.setAdapter(adapter);

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection only shows a toast and keeps the picker open.
                if (adapter.selectedPaths.isEmpty())
                    Toast.makeText(ImagePickerActivity.this, "Please select a photo", Toast.LENGTH_SHORT).show();
                else {
                    analytics.trackEvent("Images Selected", "Confirm Button Tapped");
                    Intent intent = new Intent(ImagePickerActivity.this, FileSendActivity.class);
                    intent.putStringArrayListExtra("files_path_array", adapter.selectedPaths);
                    startActivity(intent);
                    ImagePickerActivity.this.finish();
                    // The reset runs only after the selected paths have been put into the intent
                    // and the send screen has been started.
                    resetGlobalState();
                }
            }
        });

        //set screen tracking
        analytics.trackScreen(ImagePickerActivity.this, "Image Picker Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when nothing has focus; the resulting
            // NullPointerException is caught and logged.
            input.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up simply closes the picker without passing any selection on.
            finish();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The choose button is made visible again each time the screen returns to the foreground.
        chooseButton.setVisibility(View.VISIBLE);
    }
}
