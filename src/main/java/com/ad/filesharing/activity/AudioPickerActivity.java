package com.ad.filesharing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.adapter.AudioAdapter;
import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filetransfer.datasharing.R;

/*
 * Responsible for choose audios that the user wants to send
 */

public class AudioPickerActivity extends BannerAdActivity {

    //Fields Used for Ui
    public TextView emptyText;
    private ImageButton chooseButton;
    private Toolbar toolbar;

    //Recycler view to show audios
    private RecyclerView audiosView;

    //Handle the audios into the recycler view
    private AudioAdapter audioAdapter;

    //responsible for sending analytics events
    private AnalyticsTracker tracker;

    //Global Counter to show interstitial ad every other time only
    public static int adCounter = 0;

    //Ads layout
    LinearLayout adsLayout;

    private void initViews() {

        //Init toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set back button to the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_audios);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        chooseButton = toolbar.findViewById(R.id.choose_icon);

        audiosView = findViewById(R.id.audios_view);

        emptyText = findViewById(R.id.no_audios_texts);
        emptyText.setTypeface(GlobalApplication.lightTypeface);
    }

    //Method to Show IntersetialAd Every other Time
    private void updateAdCounter() {

        //Check the counter
        if (adCounter == 0 || adCounter == 2) {
            // With the counter starting at 0, calls run 0 (ad, reset, then 1), 1 (no ad, then 2),
            // 2 (ad, reset, then 1). The ad shows on the first call and every second call after.
            // The static counter is shared by all instances, but is separate from
            // ContactPickerActivity's counter.
            GlobalApplication.showInterstitialAd();
            //Reset Value
            adCounter = 0;
        }
        adCounter++;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupBanner and initViews look up their views.
        setContentView(R.layout.activity_audio_picker);

        tracker = new AnalyticsTracker(AudioPickerActivity.this);

        adsLayout = findViewById(R.id.ads_layout);

        //Show ad banner
        setupBanner(AudioPickerActivity.this, adsLayout);

        // Must run before the adapter and click listener use audiosView and chooseButton.
        initViews();

        //Init Audios Adapter & pass the number of remaining audios to can be selected to it
        audioAdapter = new AudioAdapter(this, 30);

        //Init Layout manger with of recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        //Set layout manger
        audiosView.setLayoutManager(layoutManager);

        //Check performance
        audiosView.setHasFixedSize(true);

        //Set audiosView Adapter to Show up audios
        audiosView.setAdapter(audioAdapter);


        //Handle the clicks
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                //Track this event
                tracker.trackEvent("Audios Selected", "Confirm_Button_Tapped");


                // Stays on this screen when nothing is selected.
                if (audioAdapter.selectedPaths.isEmpty()) {

                    //Just show a Toast
                    Toast.makeText(AudioPickerActivity.this, "Please select an audio", Toast.LENGTH_SHORT).show();
                    return;

                }

                //Pass the paths of selected audios to the FileSendActivity
                Intent audiosIntent = new Intent(AudioPickerActivity.this, FileSendActivity.class);
                // The list travels under the key "files_path_array"; sender and receiver must use
                // the same key.
                audiosIntent.putStringArrayListExtra("files_path_array", audioAdapter.selectedPaths);
                startActivity(audiosIntent);
                // Finishing removes this screen from the back stack, so Back from the send screen
                // does not return here.
                AudioPickerActivity.this.finish();


                //Update the ad counter
                updateAdCounter();


            }
        });


        //Track this screen
        tracker.trackScreen(AudioPickerActivity.this, "Audio Picker Screen");

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        //Close Keyboard If exists
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus() can be null; the NullPointerException is caught and logged.
            inputMethodManager.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return false;
    }


    @Override
    protected void onResume() {
        // Runs on every return to the foreground, not only on the first start.
        super.onResume();

        //Show the choose button
        chooseButton.setVisibility(View.VISIBLE);


    }
}
