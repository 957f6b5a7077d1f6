/*
 * Lists files through FileAdapter and, on confirm, sends the adapter's selected paths to
 * FileSendActivity, then closes itself. The confirm handler reads selectedPaths straight from the
 * adapter, and an empty selection only shows a toast. Each successful confirm also advances a
 * static counter that decides when an interstitial ad appears.
 */
package com.ad.filesharing.activity;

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

import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.adapter.FileAdapter;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filetransfer.datasharing.R;

public class FilePickerActivity extends BannerAdActivity {

    private FileAdapter filesAdapter;
    private ImageButton confirmButton;
    private RecyclerView filesView;
    private Toolbar toolbar;
    /**
     * Static, so the count carries across instances of this screen within the process.
     */
    public static int adCounter = 0;
    public TextView noFilesText;
    private AnalyticsTracker analytics;
    LinearLayout adsLayout;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_files);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
        confirmButton = toolbar.findViewById(R.id.choose_icon);
        filesView = findViewById(R.id.files_view);
        noFilesText = findViewById(R.id.no_files_texts);
        noFilesText.setTypeface(GlobalApplication.lightTypeface);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        analytics = new AnalyticsTracker(this);

        initViews();

        adsLayout = findViewById(R.id.ads_layout);

        super.setupBanner(this, adsLayout);
        filesAdapter = new FileAdapter(this, 10);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        filesView.setLayoutManager(layoutManager);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's items
        // change.
        filesView.setHasFixedSize(true);
        filesView.setAdapter(filesAdapter);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filesAdapter.selectedPaths.isEmpty()) {
                    Toast.makeText(FilePickerActivity.this, "Please select a file", Toast.LENGTH_SHORT).show();
                } else {
                    analytics.trackEvent("Files Selected", "Confirm Button Tapped");
                    Intent intent = new Intent(FilePickerActivity.this, FileSendActivity.class);
                    intent.putStringArrayListExtra("files_path_array", filesAdapter.selectedPaths);
                    startActivity(intent);
                    // The ad step runs after the next screen starts and this one finishes, so the
                    // interstitial appears over the send screen.
                    finish();
                    updateAdCounter();
                }
            }
        });
        analytics.trackScreen(this, "File Picker Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus() may be null when nothing has focus, and the resulting exception is
            // caught.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The confirm icon is made visible again each time the screen returns to the foreground.
        confirmButton.setVisibility(View.VISIBLE);
    }

    // Shows an interstitial on the first confirm and then on every second one after it.
    private void updateAdCounter() {
        // Trace: counter 0 shows an ad and becomes 1; 1 shows nothing and becomes 2; 2 shows an
        // ad, resets and becomes 1.
        if (adCounter == 0 || adCounter == 2) {
            GlobalApplication.showInterstitialAd();
            adCounter = 0;
        }
        adCounter++;
    }
}
