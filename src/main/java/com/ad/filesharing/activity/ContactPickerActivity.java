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

import com.ad.filesharing.adapter.ContactAdapter;
import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filetransfer.datasharing.R;

/*
 * Responsible for choose contacts that the user wants to send
 */

public class ContactPickerActivity extends BannerAdActivity {

    //Fields Used for UI
    public TextView emptyText;
    public ImageButton chooseButton;
    private Toolbar toolbar;

    //Recycler view to show contacts
    private RecyclerView contactsView;

    //Handle the contacts into the recycler view
    private ContactAdapter contactAdapter;

    //responsible for sending analytics events
    private AnalyticsTracker tracker;

    //Global Counter to show interstitial ad every other time only
    public static int adCounter = 0;

    //Used for ads banner
    LinearLayout adsLayout;

    private void initViews() {

        //Init toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set back button to the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.phone_contacts);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        chooseButton = toolbar.findViewById(R.id.choose_icon);

        contactsView = findViewById(R.id.contacts_view);

        emptyText = findViewById(R.id.no_contacts_texts);
        emptyText.setTypeface(GlobalApplication.lightTypeface);
    }

    //Method to Show IntersetialAd Every other Time
    private void updateAdCounter() {

        //Check the counter
        if (adCounter == 0 || adCounter == 2) {
            // With the counter starting at 0, calls run 0 (ad, reset, then 1), 1 (no ad, then 2),
            // 2 (ad, reset, then 1). The static counter is separate from AudioPickerActivity's.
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
        setContentView(R.layout.activity_contact_picker);

        tracker = new AnalyticsTracker(ContactPickerActivity.this);

        adsLayout = findViewById(R.id.ads_layout);

        //Show ad banner
        setupBanner(ContactPickerActivity.this, adsLayout);

        // Must run before emptyText and contactsView are used below.
        initViews();

        //Hide empty text the check if the device has contacts or not
        emptyText.setVisibility(View.GONE);

        //Show the recycler view
        contactsView.setVisibility(View.VISIBLE);

        //Init contacts Adapter
        contactAdapter = new ContactAdapter(this);


        //Init Layout manger with of recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        //Set layout manger
        contactsView.setLayoutManager(layoutManager);

        //Check performance
        contactsView.setHasFixedSize(true);

        //Set contactsView Adapter to Show up contacts
        contactsView.setAdapter(contactAdapter);


        //Handle the clicks
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                //Track this event
                tracker.trackEvent("Contacts Selected", "Confirm_Button_Tapped");


                //Pass the selected contacts to the ContactSendActivity
                Intent contactsIntent = new Intent(ContactPickerActivity.this, ContactSendActivity.class);
                // There is no empty check here; the selection is sent even when nothing was
                // chosen.
                contactsIntent.putExtra("contact_array", contactAdapter.selectedContacts);
                startActivity(contactsIntent);
                // Finishing removes this screen from the back stack, so Back from the send screen
                // does not return here.
                ContactPickerActivity.this.finish();


                //Update the ad counter
                updateAdCounter();


            }
        });


        //Track this screen
        tracker.trackScreen(ContactPickerActivity.this, "Contacts Picker Screen");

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

        // Home closes the screen. Every item returns false.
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
