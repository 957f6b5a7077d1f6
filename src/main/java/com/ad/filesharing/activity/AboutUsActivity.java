package com.ad.filesharing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ad.filetransfer.datasharing.R;

/*
 * An activity that is responsible for showing information about the application.
 */

public class AboutUsActivity extends AppCompatActivity {

    //fields used for ui
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up the toolbar.
        setContentView(R.layout.activity_about_us);

        initViews();

    }

    //a method that initializes the toolbar
    private void initViews() {

        //Init toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set back button to the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about_us);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes the screen. Every item returns false.
            finish();
        }
        return false;
    }
}
