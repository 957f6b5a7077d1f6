/*
 * Serves as the home screen. Six category buttons choose what to share: contacts, images, files,
 * videos, audio, or the received-files list. For all but received files, a bottom sheet then asks
 * whether to send or receive. A category tap records pickType and contactMode, and the sheet's
 * Send and Receive taps read them, set sendMode, check runtime permissions and start the matching
 * screen. Every permission request uses code 1, and onRequestPermissionsResult reads the same
 * three fields to resume the interrupted action or to show an explanation dialog. Back presses
 * show a feedback prompt until feedback is recorded, and each screen launch feeds a static
 * interstitial-ad counter.
 */
package com.ad.filesharing.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filesharing.preferences.UserFeedbackPreferences;
import com.ad.filetransfer.datasharing.R;

import java.io.File;

public class MainActivity extends BannerAdActivity implements View.OnClickListener {
	// Global variable declaration
	private boolean sendMode = false;
	/**
	 * Set by the contacts button and cleared by every other category button, by Send or Receive in
	 * contact mode, and by sheet dismissal. It routes the sheet's buttons to the contact screens
	 * and chooses which explanation dialog follows a denial.
	 */
	private boolean contactMode = false;
	/**
	 * Holds "image", "file", "video", "audio" or "none". Non-contact paths compare it with equals,
	 * and they are reached only after a category button has set it.
	 */
	private String pickType;
	/**
	 * Static, so the count carries across MainActivity instances. It is separate from the
	 * same-named counter in VideoPickerActivity.
	 */
	public static int adShowCounter = 0;	// Increment counter for ad display

	/**
	 * Assigned by createAppDirectory to the folder below the external storage root.
	 */
	private File appDirectory;
	TextView receivedFilesLabel, photoLabel, audioLabel, contactLabel, videoLabel, fileLabel;
	TextView instructionsText;

	private Toolbar toolbar;
	private ImageButton contactsButton, photosButton, filesButton, videosButton, audiosButton,
						receivedFilesButton;
	/**
	 * Replaced by a new dialog on every showActionSheet call, so the Send and Receive handlers
	 * dismiss whichever sheet was built last.
	 */
	private BottomSheetDialog actionSheet;
	private Button sendButton, receiveButton;

	/**
	 * Joined to the external storage root, giving <root>/Transfer Data.
	 */
	private String folderName = "Transfer Data";      // Global folder name to save the files

	private AnalyticsTracker analytics;
	LinearLayout adsLayout;
	/**
	 * Persists whether feedback was given. onBackPressed reads it and the feedback dialog's
	 * positive button writes it.
	 */
	private UserFeedbackPreferences ratingHelper;

	// View initializations
	private void initViews(){
		// Must run after setContentView, since every lookup searches the inflated activity_main
		// layout. onCreate relies on the buttons assigned here.
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar returns the toolbar just installed, so it is non-null here.
		getSupportActionBar().setTitle(getString(R.string.app_name));
		getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

		receivedFilesLabel = findViewById(R.id.tv_receivedfiles);
		audioLabel = findViewById(R.id.tv_sendaudio);
		contactLabel = findViewById(R.id.tv_sendcontact);
		videoLabel = findViewById(R.id.tv_sendvideo);
		fileLabel = findViewById(R.id.tv_sendfile);
		photoLabel = findViewById(R.id.tv_sendphotos);

		// All six labels share the typeface held in GlobalApplication's static field.
		receivedFilesLabel.setTypeface(GlobalApplication.labelTypeface);
		audioLabel.setTypeface(GlobalApplication.labelTypeface);
		contactLabel.setTypeface(GlobalApplication.labelTypeface);
		videoLabel.setTypeface(GlobalApplication.labelTypeface);
		fileLabel.setTypeface(GlobalApplication.labelTypeface);
		photoLabel.setTypeface(GlobalApplication.labelTypeface);

		instructionsText = findViewById(R.id.instructions_text);
		contactsButton = findViewById(R.id.contacts_button);
		photosButton = findViewById(R.id.photos_button);
		filesButton = findViewById(R.id.files_button);
		videosButton = findViewById(R.id.videos_button);
		audiosButton = findViewById(R.id.audios_button);
		receivedFilesButton = findViewById(R.id.received_files_buttons);

		instructionsText.setTypeface(GlobalApplication.primaryTypeface);
	}

	// Creating storage directory if not exists
	private void createAppDirectory(){
		// getExternalStorageDirectory is the shared storage root, so the folder sits at the top
		// level of shared storage.
		appDirectory = new File(Environment.getExternalStorageDirectory(), folderName);
		// An existing folder is left as is. mkdirs also creates any missing parent folders.
		if(!appDirectory.exists()){
			appDirectory.mkdirs();
		}
	}

	// Displaying menu to choose either send or receive
	private void showActionSheet(){
		// Option to choose whether to send/receive
		LayoutInflater inflater = getLayoutInflater();
		// A null parent means the layout's root params are not resolved against a container; the
		// dialog supplies its own.
		View view = inflater.inflate(R.layout.layout_action_option_modal_sheet, null);

		// A fresh dialog is built on each call, so its views and listeners below are wired anew
		// each time.
		actionSheet = new BottomSheetDialog(MainActivity.this);
		actionSheet.setContentView(view);
		// Any dismissal clears both modes, so once the sheet closes, onRequestPermissionsResult
		// sees neither send nor contact mode.
		actionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dismissInterface) {
				sendMode = false;
				contactMode = false;
			}
		});

		// Looked up on the dialog because the buttons live in the sheet layout. Both report to
		// this activity's onClick, which tells them apart by view id.
		sendButton = actionSheet.findViewById(R.id.send_button);
		receiveButton = actionSheet.findViewById(R.id.receive_button);

		sendButton.setTypeface(GlobalApplication.primaryTypeface);
		receiveButton.setTypeface(GlobalApplication.primaryTypeface);

		// Set the send and receive button
		sendButton.setOnClickListener(MainActivity.this);
		receiveButton.setOnClickListener(MainActivity.this);
	}

	// Request location permission on API level 23
	@TargetApi(Build.VERSION_CODES.M)
	private void requestLocationPermission() {
		// The explanation shows only while the permission is missing; if it is already granted,
		// the call does nothing.
		int locationPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		if(locationPermissionCheck != PackageManager.PERMISSION_GRANTED) { // if not already having permission
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
			dialogBuilder.setTitle("Coarse Location Access Permission Required");
			dialogBuilder.setMessage("This app requires coarse location access permission in order to access your " +
					"coarse location in order to maximize the wifi direct capabilities.");
			dialogBuilder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						// Requests location alone, so the result array has one entry. On denial,
						// only results[0] is filled in onRequestPermissionsResult.
						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
					}
				}
			});
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.create().show();
		}
	}

	// Call when requesting permission for storage on API level 23
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermission() {
		// The dialog appears only when write access is missing. Read access is not checked here.
		int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
			dialogBuilder.setTitle("Storage Read/Write Permission Required");
			dialogBuilder.setMessage("This app requires read/write storage permission in order to load files from the memory to send or receive them.");
			dialogBuilder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// A single-permission request. On denial only results[0] is set, and
						// indexes 1 and 2 keep the placeholder 2.
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
					}
				}
			});
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.create().show();
		}
	}

	// Call when requesting permission for contacts on API level 23
	@TargetApi(Build.VERSION_CODES.M)
	private void requestContactsPermission() {
		// Either contacts permission missing is enough to show the dialog.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
			dialogBuilder.setTitle("Contacts Read/Write Permission Required");
			dialogBuilder.setMessage("This app requires read/write contacts permission in order to load contacts " +
					"device to send or receive them.");
			dialogBuilder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Code 1 and the contacts button's order, which onRequestPermissionsResult reads
						requestPermissions(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.WRITE_CONTACTS }, 1);
					}
				}
			});
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.create().show();
		}
	}

	// Show feedback dialog
	private void showFeedbackDialog(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
		dialogBuilder.setTitle(getString(R.string.feedback));
		dialogBuilder.setMessage(getString(R.string.feedback_text));
		dialogBuilder.setPositiveButton(getString(R.string.give_feedback), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Appends this app's package name to the store link, e.g. ...details?id=<package>.
				Uri uri = Uri.parse("https://market.android.com/details?id="+getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
				// Saved after launching the store, so from then on onBackPressed falls through to
				// the default back behaviour.
				ratingHelper.setUserFeedback(true);
			}
		});
		dialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Exit from the app
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					// finishAffinity closes this activity and those below it in the same task. It
					// needs API 16, so older devices finish only this one.
					finishAffinity();
				} else{
					finish();
				}
			}
		});
		// Returning true consumes every key while the dialog shows. Back finishes the activity
		// without saving feedback, so the prompt returns next time.
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						finish();
						break;
				}
				return true;
			}
		});
		dialogBuilder.create().show();
	}

	// Increment ad counter
	private void incrementAdCounter(){
		// Worked trace: 0 shows an ad, resets and ends at 1; the next call ends at 2 with no ad;
		// the third sees 2, shows an ad and ends at 1. Ads therefore show on calls 1, 3, 5 and so
		// on.
		if(adShowCounter == 0 || adShowCounter == 2){
			GlobalApplication.showInterstitialAd();		// Show ad
			adShowCounter = 0;
		}
		adShowCounter++;
	}
	
	@Override
	public void onBackPressed() {
		// Until feedback is saved, Back opens the prompt instead of leaving.
		if(!ratingHelper.isUserFeedback()){
			showFeedbackDialog();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Analytics and the rating helper are created before any click can arrive, since onClick
		// and onBackPressed use them.
		analytics = new AnalyticsTracker(this);
		adsLayout = findViewById(R.id.ads_layout);
		// The base class fills ads_layout with the banner.
		super.setupBanner(this, adsLayout);
		ratingHelper = new UserFeedbackPreferences(this);

		// Must come before the listener calls below, which dereference the buttons it assigns.
		initViews();
		// Set click listener
		contactsButton.setOnClickListener(this);
		photosButton.setOnClickListener(this);
		filesButton.setOnClickListener(this);
		videosButton.setOnClickListener(this);
		audiosButton.setOnClickListener(this);
		receivedFilesButton.setOnClickListener(this);

		// Analytics
		analytics.trackScreen(this, "Home Screen");
	}

	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the about item is handled here; any other item goes to the superclass.
		if(item.getItemId() == R.id.about_us_item){
			startActivity(new Intent(MainActivity.this, AboutUsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Category buttons set the shared fields and open the sheet. send_button and
		// receive_button come from the sheet and act on those fields.
		switch (v.getId()) {
			case R.id.contacts_button:
				analytics.trackEvent("Contacts Menu Button", "Button Tapped");

				// Set before the permission check, so a later grant reopens the sheet instead of a
				// transfer screen.
				contactMode = true;

				// Check for contact and location permissions
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
					showActionSheet();
					if(actionSheet != null && !actionSheet.isShowing()) {
						actionSheet.show();
					} else if (actionSheet != null && actionSheet.isShowing()) {
						actionSheet.dismiss();
					}
				} else {
					// Below API 23 there is no runtime request, so the tap does nothing more on
					// this branch.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.WRITE_CONTACTS}, 1);
					}
				}

				break;
			case R.id.photos_button:
				analytics.trackEvent("Images Menu Button", "Button Tapped");
				// Clearing contactMode keeps Send and Receive on the file paths even if the
				// contacts button was tapped earlier.
				contactMode = false;
				pickType = "image";

				// Show action send or receive
				showActionSheet();
				if(actionSheet != null && !actionSheet.isShowing()){		// Check if action sheet is displayed
					actionSheet.show();
				}else if(actionSheet != null && actionSheet.isShowing()){
					actionSheet.dismiss();
				}
				break;
			case R.id.files_button:
				analytics.trackEvent("Files Menu Button", "Button Tapped");
				contactMode = false;
				pickType = "file";

				// Show action send or receive
				showActionSheet();
				if(actionSheet != null && !actionSheet.isShowing()){		// Check if action sheet is displayed
					actionSheet.show();
				}else if(actionSheet != null && actionSheet.isShowing()){
					actionSheet.dismiss();
				}
				break;
			case R.id.videos_button:
				analytics.trackEvent("Videos Menu Button", "Button Tapped");
				contactMode = false;
				pickType = "video";

				// Show action send or receive
				showActionSheet();
				if(actionSheet != null && !actionSheet.isShowing()){		// Check if action sheet is displayed
					actionSheet.show();
				}else if(actionSheet != null && actionSheet.isShowing()){
					actionSheet.dismiss();
				}
				break;
			case R.id.audios_button:
				analytics.trackEvent("Audios Menu Button", "Button Tapped");
				contactMode = false;
				pickType = "audio";
				// Show action send or receive
				showActionSheet();
				if(actionSheet != null && !actionSheet.isShowing()){		// Check if action sheet is displayed
					actionSheet.show();
				}else if(actionSheet != null && actionSheet.isShowing()){
					actionSheet.dismiss();
				}
				break;
			case R.id.received_files_buttons:
				analytics.trackEvent("Received Files Menu Button", "Button Tapped");
				contactMode = false;
				pickType = "none";		// For receiving files directly

				// Check for permission
				if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					createAppDirectory();		// Creates storage directory
					Intent receiveIntent = new Intent(MainActivity.this, ReceivedFilesActivity.class);
					startActivity(receiveIntent);
					// Counted after the screen starts. The first launch since process start, with
					// the counter at 0, shows an interstitial.
					incrementAdCounter();
				} else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
					}
				}
				break;
			case R.id.send_button:
				// The contacts permissions were checked when the contacts button opened this
				// sheet, so no check repeats here.
				if(contactMode){
					// Cleared before leaving; the dismiss below would also clear it through the
					// sheet's listener.
					contactMode = false;
					// Start the next activity and picking of contact
					Intent contactPickerIntent = new Intent(MainActivity.this, ContactPickerActivity.class);
					startActivity(contactPickerIntent);
					incrementAdCounter();

					if(actionSheet != null && actionSheet.isShowing()){
						actionSheet.dismiss();
					}
				}else {
					// Set before the check so that a full grant resumes in the send branch of
					// onRequestPermissionsResult.
					sendMode = true;
					// Check for permission
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						createAppDirectory();        // Creates directory to store images
						// Start the next activity and picking images
						if (pickType.equals("image")) {
							Intent imagePickerIntent = new Intent(MainActivity.this, ImagePickerActivity.class);
							startActivity(imagePickerIntent);
							incrementAdCounter();

							if (actionSheet != null && actionSheet.isShowing()) {
								// Dismissing fires the sheet's listener, which clears sendMode
								// again now that the picker has started.
								actionSheet.dismiss();
							}
						} else if (pickType.equals("file")) {
							Intent filePickerIntent = new Intent(MainActivity.this, FilePickerActivity.class);
							startActivity(filePickerIntent);
							incrementAdCounter();

							if (actionSheet != null && actionSheet.isShowing()) {
								actionSheet.dismiss();
							}
						} else if (pickType.equals("video")) {
							Intent videoPickerIntent = new Intent(MainActivity.this, VideoPickerActivity.class);
							startActivity(videoPickerIntent);
							incrementAdCounter();

							if (actionSheet != null && actionSheet.isShowing()) {
								actionSheet.dismiss();
							}
						} else if (pickType.equals("audio")) {
							Intent audioPickerIntent = new Intent(MainActivity.this, AudioPickerActivity.class);
							startActivity(audioPickerIntent);
							incrementAdCounter();

							if (actionSheet != null && actionSheet.isShowing()) {
								actionSheet.dismiss();
							}
						}
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
						}
					}
				}
				break;
			case R.id.receive_button:
				if(contactMode){
					contactMode = false;
					// Start the next activity and picking of contact
					Intent contactReceiveIntent = new Intent(MainActivity.this, ContactReceiveActivity.class);
					startActivity(contactReceiveIntent);
					incrementAdCounter();

					if(actionSheet != null && actionSheet.isShowing()){
						actionSheet.dismiss();
					}
				}else {
					// The receive screen is the same for every pickType, so pickType is not
					// consulted on this path.
					sendMode = false;
					// Check for permission
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						createAppDirectory();        // Creates storage directory
						Intent receiveIntent = new Intent(MainActivity.this, FileReceiveActivity.class);
						startActivity(receiveIntent);
						incrementAdCounter();

						if (actionSheet != null && actionSheet.isShowing()) {
							actionSheet.dismiss();
						}
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
						}
					}
				}
				break;
		}
	}

	/*
	 * This requires API level 23 to work
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		// Every request uses code 1, the explanation dialogs' too, so a grant from them carries on.
		super.onRequestPermissionsResult(requestCode, permission, grantResults);

		// Placeholder 2 matches neither GRANTED (0) nor DENIED (-1), so an index the result did
		// not fill triggers no dialog below.
		if(requestCode == 1){		// Main buttons permission check
			int[] results = new int[] {2, 2, 2};
			boolean granted = false;
			// Check for permission result
			for(int i = 0; i < grantResults.length; i++){
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
					granted = true;
				}else{
					granted = false;
					// Copy only the results that were returned
					for(int j = 0; j < results.length && j < grantResults.length; j++){
						// Copies every returned entry, including those after the first denial. For
						// example, {0,-1,0} becomes results {0,-1,0}.
						results[j] = grantResults[j];
					}
					break;
				}
			}
			// After a full grant, the fields set by the interrupted tap decide what resumes.
			if(granted){
				// Runs on every full grant, contact-mode grants included.
				createAppDirectory();// After user has allowed permission
				// Perform the rest actions
				if(contactMode){
					// Show action dialog
					showActionSheet();
					if(actionSheet != null && !actionSheet.isShowing()) {
						actionSheet.show();
					} else if (actionSheet != null && actionSheet.isShowing()){
						actionSheet.dismiss();
					}
				}else if(sendMode) {
					if (pickType.equals("image")) {
						Intent imagePickerIntent = new Intent(MainActivity.this, ImagePickerActivity.class);
						startActivity(imagePickerIntent);
						incrementAdCounter();

						if (actionSheet != null && actionSheet.isShowing()) {
							actionSheet.dismiss();
						}
					} else if (pickType.equals("file")) {
						Intent filePickerIntent = new Intent(MainActivity.this, FilePickerActivity.class);
						startActivity(filePickerIntent);
						incrementAdCounter();

						if (actionSheet != null && actionSheet.isShowing()) {
							actionSheet.dismiss();
						}
					} else if (pickType.equals("video")) {
						Intent videoPickerIntent = new Intent(MainActivity.this, VideoPickerActivity.class);
						startActivity(videoPickerIntent);
						incrementAdCounter();

						if (actionSheet != null && actionSheet.isShowing()) {
							actionSheet.dismiss();
						}
					} else if (pickType.equals("audio")) {
						Intent audioPickerIntent = new Intent(MainActivity.this, AudioPickerActivity.class);
						startActivity(audioPickerIntent);
						incrementAdCounter();

						if (actionSheet != null && actionSheet.isShowing()) {
							actionSheet.dismiss();
						}
					}
				}else{
					// With sendMode false, pickType tells the received-files button ("none") from
					// a sheet Receive tap.
					if(pickType.equals("none")) {	// Received files screen if pickType is 'none'
						Intent receiveIntent = new Intent(MainActivity.this, ReceivedFilesActivity.class);
						startActivity(receiveIntent);
						incrementAdCounter();
					}else {	// Receive screen if pickType not none
						Intent receiveIntent = new Intent(MainActivity.this, FileReceiveActivity.class);
						startActivity(receiveIntent);
						incrementAdCounter();

						if (actionSheet != null && actionSheet.isShowing()) {
							actionSheet.dismiss();
						}
					}
				}
			}else{
				// Without a full grant, contactMode decides which explanation dialog appears. The
				// indexes follow the order of the request that was made: contacts read [0],
				// coarse location [1], contacts write [2].
				if(contactMode){
					// Example: grantResults {0,0,-1} shows the contacts dialog, while {0,-1,0}
					// skips it and shows the location dialog.
					if (results[0] == PackageManager.PERMISSION_DENIED || results[2] == PackageManager.PERMISSION_DENIED){
						requestContactsPermission();
					} else if(results[1] == PackageManager.PERMISSION_DENIED){
						requestLocationPermission();
					}
				}else {
					// A storage denial at [0] or [1] takes precedence over location at [2], so at
					// most one dialog appears per result.
					if (results[0] == PackageManager.PERMISSION_DENIED || results[1] == PackageManager.PERMISSION_DENIED){
						requestStoragePermission();
					} else if(results[2] == PackageManager.PERMISSION_DENIED){
						requestLocationPermission();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			// getCurrentFocus returns null when no view holds focus; the resulting
			// NullPointerException is caught and only printed.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(),
					0);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
}
