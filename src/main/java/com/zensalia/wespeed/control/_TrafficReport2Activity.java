/*
 * Lets a user file a traffic report of the type given by the REPORT_TYPE extra: pick a detail
 * subtype, fix a location, optionally add a photo, a voice recording and a text comment, then post
 * it to the report server. The location comes from saved coordinates and is turned into a road
 * name, district code and address by an AMap reverse-geocode, whose callback fills roadName,
 * placeId, streetName and addressName. Recording is driven by a hold-to-record touch listener plus
 * a per-second timer, and the recording, recordPending and recordHeld flags track each take.
 * submitReport checks those fields and then posts on a worker thread, form-encoded when there is
 * neither an image nor a recording and multipart otherwise. The reply's rscode decides the toast,
 * and the screen closes once the reply or a failure has been handled.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.ActivityContext;
import com.zqc.opencc.android.lib.ConversionType;
import com.cyteLin.notify.CoordConverter;
import com.cyteLin.notify.DebugLog;
import com.cyteLin.notify.ImagePathResolver;
import com.cyteLin.notify.ImageUtil;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.zqc.opencc.android.lib.ChineseConverter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Its state is held in public fields that the click handlers, the geocode callback, the timer task
 * and the upload threads all read and write.
 */
public class _TrafficReport2Activity extends AppCompatActivity implements View.OnClickListener {

	public LinearLayout recordOptionLayout, commentLayout;
	public Button confirmButton, clearButton, textButton, recordButton, sendButton, commentBackButton, photoButton,
			recordPlayButton, recordRedoButton, recordSendButton, changeLocationButton;
	public ImageButton backButton;
	public ScrollView mainScroll;
	public TextView reportTypeText, imageText, locationText, recordText;
	public ImageView reportTypeIcon;
	public EditText commentEdit;
	/**
	 * detailSuffix starts empty and is set to _01, _02 or _03 by the detail buttons. submitReport
	 * refuses to send while it still holds the initial empty value, and the upload sends
	 * reportType plus the suffix: accident plus _02 gives accident_02. roadName and placeId stay
	 * null until a reverse-geocode result arrives.
	 */
	public String reportType, comment, detailSuffix = "", roadName, streetName = "", addressName = "", placeId;

	public AlertDialog alertDialog;
	public Set<String> roadNames = new HashSet<String>();
	/**
	 * Coordinates of the report point. Both start at 0.0, and loadCurrentLocation treats any value
	 * not above 0 as unset.
	 */
	public Double latitude = 0.0, longitude = 0.0;
	public String userName, userId;
	/**
	 * redoCount is 1 normally and 2 for the two seconds after the redo hint is shown, which
	 * suppresses repeat hints.
	 */
	public int retryCount = 0, redoCount = 1;
	/**
	 * recording becomes true with the first take. recordPending is true while a finished take
	 * waits to be played, redone or sent, and playing follows playback.
	 */
	public boolean commentOpen = false, hasComment = false, reportSent = false, recordPending = false, recording = false,
			playing = false;
	public Button detailType1Button, detailType2Button, detailType3Button;
	public GeocodeSearch geocodeSearch;

	public SharedPreferences preferences;
	public Geocoder geocoder;
	public boolean permissionGranted = false;
	/**
	 * Index 0 must stay RECORD_AUDIO, because permissionGranted is derived from that slot only.
	 */
	public String[] permissions = { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
	public String recordingFileName;
	public MediaRecorder recorder = null;

	public ProgressDialog progressDialog;
	public MediaPlayer player = null;
	/**
	 * Base URL; both uploads post to its index.php?file=upload_mp3 endpoint.
	 */
	private static final String server = "https://reports.example/";

	public String imagePath = null;
	public Uri imageUri = null;
	public Bitmap imageBitmap = null;
	public String recordingDir = null;
	public ViewParent touchParent;
	public int sendAttempts = 0;
	/**
	 * longPressed marks that the current touch has passed 500 ms and started a take, so later move
	 * events of the same touch don't start another.
	 */
	public boolean longPressed = false, audioReady = false;
	public int pendingRetries = 0;
	/**
	 * MAIN until an image is chosen, then PICK_IMAGE or CAMERA_PHOTO. onDestroy deletes the
	 * MediaStore entry only for CAMERA_PHOTO.
	 */
	public String imageSource = "MAIN";
	/**
	 * submitting blocks a second submitReport while one is running. reportInProgress decides
	 * whether a reverse-geocode result only shows the address (false) or starts an upload (true).
	 */
	public boolean reportInProgress = false, submitting = false;
	/**
	 * Sent as the exif_rotate field of the multipart upload.
	 */
	public String exifRotate = "0";

	// HashMap to store different regeocode query key
	public HashMap<LatLonPoint, Long> regeocodeTimes = new HashMap<LatLonPoint, Long>();

	/**
	 * Request code for the location picker and the two result codes it can return, all compared in
	 * onActivityResult.
	 */
	private static final int LOCATION_UPDATED = 9;
	private static final int LOCATION_CHANGED = 91;
	private static final int LOCATION_CHANGE_CANCEL = 92;

	/**
	 * elapsedSeconds is the timer's count as text, sent as mp3_sec; secondsCounter is the same
	 * count as an int. recordHeld is true while a touch-started take is being held.
	 */
	public String elapsedSeconds = "0";
	public int secondsCounter = 0;
	public boolean recordHeld = false;

	// Android Activity Override Methods

	// SET USER LOCATION
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the location picker (request LOCATION_UPDATED) and two image requests, 333 for a
		// gallery pick and 334 for a camera capture. The location results use custom result codes,
		// so they also fall into the non-RESULT_OK branch at the end.
		Log.i("Set User Location", "onActivityResultrequestCode" + requestCode + "\n resultCode=" + resultCode);

		if (requestCode == LOCATION_UPDATED) {
			if (resultCode == LOCATION_CHANGED) {

				// The picker leaves the chosen point in preferences as the raw long bits of each
				// double, and a missing key decodes to 0.0. streetName and addressName both take
				// the same saved address.
				latitude = Double.longBitsToDouble(preferences.getLong("REPORT_LAT", Double.doubleToLongBits(0)));
				longitude = Double.longBitsToDouble(preferences.getLong("REPORT_LONG", Double.doubleToLongBits(0)));
				streetName = preferences.getString("REPORT_ADDRESS", "");
				addressName = preferences.getString("REPORT_ADDRESS", "");

				// Labels longer than 30 characters keep their first 29 and gain three dots, so a
				// 35-character address shows as 32 characters.
				if (streetName.length() > 30) {
					streetName = streetName.substring(0, 29) + "...";
				}

				if (streetName.length() > 0) {
					locationText.setText(streetName);
				}
				Log.e("Report Change", "New Loc : " + streetName + " REPORT_LAT : " + latitude + " REPORT_LONG : " + longitude);
			}
			// Cancelling still reloads the saved REPORT_ point and address, and shows the loading
			// dialog while the lookup runs.
			if (resultCode == LOCATION_CHANGE_CANCEL) {

				progressDialog.setMessage("載入中. . . .");
				progressDialog.show();
				progressDialog.setCancelable(false);
				latitude = Double.longBitsToDouble(preferences.getLong("REPORT_LAT", Double.doubleToLongBits(0)));
				longitude = Double.longBitsToDouble(preferences.getLong("REPORT_LONG", Double.doubleToLongBits(0)));
				streetName = "";
				streetName = preferences.getString("REPORT_ADDRESS", "");
				addressName = preferences.getString("REPORT_ADDRESS", "");

				if (streetName.length() > 30) {
					streetName = streetName.substring(0, 29) + "...";
				}

				if (streetName.length() > 0) {
					locationText.setText(streetName);
				}

				reportInProgress = false;

				Log.e("Report Change", "New Loc : " + streetName + " REPORT_LAT : " + latitude + " REPORT_LONG : " + longitude);
			}
			if (resultCode == LOCATION_CHANGED || resultCode == LOCATION_CHANGE_CANCEL) {
				// The road and district code sent with the report follow the new point; the
				// lookup only shows its address, the report is sent by the send button.
				reportInProgress = false;
				requestRegeocode();
			}

		}
		// RESULT_OK is expected only from the image requests. Any other result code, including the
		// location codes 91 and 92, dismisses the progress dialog here.
		if (resultCode == RESULT_OK) {

			if (requestCode == 333) {

				try {
					// The gallery returns a content URI, which is resolved to a file path. The
					// bitmap goes through ImageUtil.scale with 1200 by 1200 and is compressed, and
					// imagePath becomes the path saveImage returns; the multipart upload later
					// reads that path.
					imageUri = data.getData();
					imagePath = ImagePathResolver.getPath(getApplicationContext(), imageUri);
					Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					bitmap = ImageUtil.scale(bitmap, 1200, 1200);
					byte[] compressedBytes = ImageUtil.compress(bitmap);
					imagePath = ImageUtil.saveImage(compressedBytes, imagePath);
					imageSource = "PICK_IMAGE";

				} catch (IOException e) {
					imagePath = null;
					imageUri = null;
					ToastHelper.show(getApplicationContext(), "發生錯誤");

					e.printStackTrace();
				}
				Log.e("ImageUtil", "imgui : " + imageUri + ", imagepath : " + imagePath);
			}
			if (requestCode == 334) {

				try {
					// The camera wrote into imageUri, which getImage inserted before launching the
					// capture, so this branch depends on that field. The bitmap is rotated by the
					// EXIF angle read from the file before it is scaled and saved.
					imagePath = ImagePathResolver.getPath(getApplicationContext(), imageUri);
					Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					int rotation = ImageUtil.getExifRotation(imagePath);
					bitmap = ImageUtil.rotate(bitmap, rotation);
					bitmap = ImageUtil.scale(bitmap, 1200, 1200);
					byte[] compressedBytes = ImageUtil.compress(bitmap);
					imagePath = ImageUtil.saveImage(compressedBytes, imagePath);
					Log.e("ImageUtil","imgui : " + imageUri + ", imagepath : " + imagePath);
					ToastHelper.show(getApplicationContext(), "已選擇相片");
					imageSource = "CAMERA_PHOTO";
				} catch (IOException e) {
					imagePath = null;
					imageUri = null;
					ToastHelper.show(getApplicationContext(), "發生錯誤");

					e.printStackTrace();
				}

			}
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout._activity_trafficreport2);

		mainScroll = (ScrollView) findViewById(R.id._activity_trafficerport2_main);

		// One progress dialog is reused for both loading and uploading, and many paths show or
		// dismiss it.
		progressDialog = new ProgressDialog(this);

		// The customer's id becomes userId, which every upload sends.
		ApiClient apiClient = new ApiClient(new ActivityContext(this));
		Customer customer = apiClient.getCustomer();
		userName = customer.getName();
		userId = String.valueOf(customer.getId());

		Log.i("Morgan", userName + userId);
		// Hide keyboard first
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		backButton = (ImageButton) findViewById(R.id.activity_trafficreport2_backbtn);
		backButton.setOnClickListener(this);

		commentLayout = (LinearLayout) findViewById(R.id.activity_trafficreport2_comment_view);
		commentBackButton = (Button) findViewById(R.id.activity_trafficreport2_comment_back);
		commentBackButton.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.activity_trafficreport2_sendbtn);
		sendButton.setOnClickListener(this);


		// The press feedback fades the button to half opacity and back once: one repeat in REVERSE
		// mode, 500 ms each way.
		final Animation blinkAnimation = new AlphaAnimation(1, 0.5f);
		blinkAnimation.setDuration(500); // duration - half a second
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(1);
		recordButton = (Button) findViewById(R.id.activity_trafficreport2_recordbtn);

		recordButton.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override

			public boolean onTouch(View v, MotionEvent event) {

				Log.i("onTouch", "MotionEvent : " + event.getAction());

				touchParent = v.getParent();

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Stops the enclosing scroll view from claiming the gesture as a scroll, so a
					// held press keeps delivering move and up events to this button.
					touchParent.requestDisallowInterceptTouchEvent(true);

					Log.e("onTouch", "ACTION_DOWN , downtime : " + event.getDownTime());

					FloatingButtonService.getMediaService().playraw(getApplicationContext(), R.raw.tz092);
					recordButton.startAnimation(blinkAnimation);
					longPressed = false;
				}

				// A take starts only on the first move event reported more than 500 ms after the
				// down event, and longPressed keeps later moves from starting another.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (!longPressed) {
						if ((event.getEventTime() - event.getDownTime()) > 500) {
							longPressed = true;
							startRecordTouch();
						}

					}
				}
				// Releases under 500 ms only show the hold-to-record hint. Longer releases end the
				// take only when recordHeld is set; startRecordTouch clears that flag again when
				// audio focus is refused.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

					if ((event.getEventTime() - event.getDownTime()) < 500) {
						ToastHelper.show(getApplicationContext(), "長按錄音，放下發送");
					} else {
						if (recordHeld) {
							finishRecordTouch();
						}

					}
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});

		recordOptionLayout = (LinearLayout) findViewById(R.id.activity_trafficreport2_recordoptionlayer);

		textButton = (Button) findViewById(R.id.activity_trafficreport2_textbtn);
		textButton.setOnClickListener(this);
		commentEdit = (EditText) findViewById(R.id.activity_trafficreport2_comment_edittext);
		confirmButton = (Button) findViewById(R.id.activity_trafficreprot2_comment_confirm);
		confirmButton.setOnClickListener(this);
		clearButton = (Button) findViewById(R.id.activity_trafficreport2_comment_clear);
		clearButton.setOnClickListener(this);
		imageText = (TextView) findViewById(R.id.activity_trafficreport2_imagetxt);

		recordSendButton = (Button) findViewById(R.id.activity_trafficreport2_recordsendbtn);
		recordSendButton.setOnClickListener(this);

		photoButton = (Button) findViewById(R.id.activity_trafficreport2_photobtn);
		photoButton.setOnClickListener(this);
		recordPlayButton = (Button) findViewById(R.id.activity_trafficreport2_recordplaybtn);
		recordPlayButton.setOnClickListener(this);
		recordRedoButton = (Button) findViewById(R.id.activity_trafficreport2_recordredobtn);
		recordRedoButton.setOnClickListener(this);

		changeLocationButton = (Button) findViewById(R.id.activity_trafficreport2_changelocationbtn);
		changeLocationButton.setOnClickListener(this);
		reportTypeIcon = (ImageView) findViewById(R.id.activity_trafficreport2_reptype);
		reportTypeText = (TextView) findViewById(R.id.activity_trafficreport2_reptypetext);

		detailType1Button = (Button) findViewById(R.id.activity_trafficreport2_detailtype1);
		detailType1Button.setOnClickListener(this);
		detailType2Button = (Button) findViewById(R.id.activity_trafficreport2_detailtype2);
		detailType2Button.setOnClickListener(this);
		detailType3Button = (Button) findViewById(R.id.activity_trafficreport2_detailtype3);
		detailType3Button.setOnClickListener(this);



		locationText = (TextView) findViewById(R.id.activity_trafficreport2_loctext);
		locationText.setSelected(true);
		recordText = (TextView) findViewById(R.id.activity_trafficreport2_recordtext);

		// Runs before the report type is read and starts the asynchronous lookup right away.
		loadCurrentLocation();
		// REPORT_TYPE must be supplied: getStringExtra returns null when it is absent, and the
		// equals calls below would then throw. A value other than the six handled ones keeps the
		// layout's own icon and labels.
		reportType = getIntent().getStringExtra("REPORT_TYPE");



		if (reportType.equals("speedTrap")) {
			reportTypeIcon.setBackgroundResource(R.drawable._report_type06);
			reportTypeText.setText("雷達測速");
			detailType1Button.setText("地炮");
			detailType2Button.setText("雷射槍");
			detailType3Button.setText("隱形戰車");
		}
		// Police reports hide the second detail button, so only _01 and _03 can be chosen.
		if (reportType.equals("police")) {
			reportTypeIcon.setBackgroundResource(R.drawable._report_type02);
			reportTypeText.setText("違例泊車");
			detailType1Button.setText("攝錄執法");
			detailType2Button.setVisibility(View.GONE);
			detailType3Button.setText("抄牌");
		}
		if (reportType.equals("accident")) {
			reportTypeIcon.setBackgroundResource(R.drawable._report_type03);
			reportTypeText.setText("交通意外");
			detailType1Button.setText("普通");
			detailType2Button.setText("嚴重");
			detailType3Button.setText("多車意外");
		}
		if (reportType.equals("congestion")) {
			reportTypeIcon.setBackgroundResource(R.drawable._report_type01);
			reportTypeText.setText("交通擠塞");
			detailType1Button.setText("普通");
			detailType2Button.setText("嚴重");
			detailType3Button.setText("交通癱瘓");
		}
		if (reportType.equals("danger")) {
			reportTypeIcon.setBackgroundResource(R.drawable._report_type04);
			reportTypeText.setText("道路危險");
			detailType1Button.setText("壞車");
			detailType2Button.setText("障礙物");
			detailType3Button.setText("動物");
		}
		if (reportType.equals("roadblock")) {
			reportTypeIcon.setBackgroundResource(R.drawable._report_type05);
			reportTypeText.setText("道路封閉");
			detailType1Button.setText("臨時");
			detailType2Button.setText("交通改道");
			detailType3Button.setText("嚴重事故");
		}

		// Request recording, contacts, storage and camera permissions. A recording permission
		// already held counts at once; the answer in onRequestPermissionsResult then updates it.
		permissionGranted = ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
		ActivityCompat.requestPermissions(this, permissions, 200);

		// clear all record files
		File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName()
				+ "/report_recording");
		// This deletes files left from earlier sessions, including the file of a discarded take.
		// The directory is then created if missing, so startRecorder can write into it.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// imageUri points at the MediaStore row that getImage inserted for the camera; gallery
		// images are not deleted.
		if (imageUri != null && imageSource.equals("CAMERA_PHOTO")) {
			ImageUtil.deleteImage(imageUri, getApplicationContext());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 200:
				// Only grantResults[0], the RECORD_AUDIO answer, is read, so the other three
				// permissions do not affect recording.
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				break;
		}
	}

	// on.Click
	@Override
	public void onClick(View view) {

		// Dispatches by view id. The send, record, redo and play cases each keep a small state
		// machine in the boolean fields.
		switch (view.getId()) {

			case R.id.activity_trafficreport2_changelocationbtn:
				// The picker reports back through onActivityResult with LOCATION_CHANGED or
				// LOCATION_CHANGE_CANCEL and leaves the point under the REPORT_ preference keys.
				Intent locationIntent = new Intent(this, _LocationsetReportActivity.class);
				locationIntent.putExtra("USER_LOCATION_SET", "report");
				startActivityForResult(locationIntent, LOCATION_UPDATED);
				break;
			case R.id.activity_trafficreport2_sendbtn:
				// The dialog is shown before the submitting check, so a second tap only shows it
				// again. submitReport clears submitting on each of its validation failures.
				progressDialog.setMessage("上傳中. . .");
				progressDialog.show();
				progressDialog.setCancelable(false);
				if (submitting == false) {
					submitting = true;
					try {
						submitReport();
					} catch (AMapException e) {
						e.printStackTrace();
					}

				}
				break;

			case R.id.activity_trafficreport2_recordsendbtn:

				progressDialog.setMessage("上傳中. . .");
				progressDialog.show();
				progressDialog.setCancelable(false);
				if (submitting == false) {
					submitting = true;
					try {
						submitReport();
					} catch (AMapException e) {
						e.printStackTrace();
					}
				}

				Log.e("msg", "onClick - sendReport");

				break;

			case R.id.activity_trafficreport2_backbtn:

				finish();

				break;

			case R.id.activity_trafficreport2_recordredobtn:
				// Redo before any finished take only shows a hint. redoCount goes to 2 for two
				// seconds, so taps in that window show no second toast, and the posted runnable
				// then brings it back to 1.
				if (!recordPending) {
					if (redoCount == 1) {
						redoCount += 1;

						ToastHelper.show(this, "請先完成你的錄音");
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								redoCount -= 1;
							}
						}, 2000);
					}
					break;

				}
				if (recordPending) {

					Log.i("Morgan", "BERFOR : RecordComplete : " + recordPending + "startrecord :" + recording + "root : " +
							recordingDir + "new file name : " + recordingFileName);

					// Discarding a pending take returns the screen to its initial recording state
					// and forgets the file name, so the next upload has no recording part. The
					// file itself stays in the directory until the next onCreate clears it.
					FloatingButtonService.getMediaService().releaseFocus();
					recordPending = false; // record finished
					recording = false;
					recordText.setText("按下錄音");
					recordOptionLayout.setVisibility(View.INVISIBLE);
					recordPlayButton.setVisibility(View.INVISIBLE);
					recordRedoButton.setVisibility(View.INVISIBLE);
					imageText.setVisibility(View.INVISIBLE);
					photoButton.setVisibility(View.VISIBLE);
					photoButton.setClickable(true);
					textButton.setVisibility(View.VISIBLE);
					textButton.setClickable(true);
					recordButton.setBackgroundResource(R.drawable._bigrecord_green);

					clearRecordingPaths();

					try {

						Log.i("Morgan", "AFTER : RecordComplete : " + recordPending + "startrecord :" + recording + "root : " +
								recordingDir + "new file name : " + recordingFileName);

					} catch (Exception e) {

						Log.i("Morgan", e.toString());
					}
					break;
				}

				break;

			case R.id.activity_trafficreport2_detailtype1:

				// The selected detail text turns white and the others grey; the suffix is appended
				// to reportType when sending.
				detailType1Button.setTextColor(Color.parseColor("#FFFFFF"));
				detailType2Button.setTextColor(Color.parseColor("#969696"));
				detailType3Button.setTextColor(Color.parseColor("#969696"));
				detailSuffix = "_01";
				break;
			case R.id.activity_trafficreport2_detailtype2:

				detailType2Button.setTextColor(Color.parseColor("#FFFFFF"));
				detailType1Button.setTextColor(Color.parseColor("#969696"));
				detailType3Button.setTextColor(Color.parseColor("#969696"));
				detailSuffix = "_02";
				break;
			case R.id.activity_trafficreport2_detailtype3:

				detailType3Button.setTextColor(Color.parseColor("#FFFFFF"));
				detailType2Button.setTextColor(Color.parseColor("#969696"));
				detailType1Button.setTextColor(Color.parseColor("#969696"));
				detailSuffix = "_03";
				break;
			case R.id.activity_trafficreport2_photobtn:

				getImage(view);

				break;
			case R.id.activity_trafficreport2_recordbtn:
				// Tap-driven path with the same three states as startRecordTouch. With no take yet
				// it starts one, a pending take is replaced by a new one, and a running take is
				// stopped and marked pending. Refused audio focus leaves everything unchanged.
				imageText.animate().translationY(50).start();
				if (permissionGranted == false) {
					Toast.makeText(this, "無法錄音，請到設定開啟權限。", Toast.LENGTH_SHORT).show();
				} else {

					if (!recording) {

						int audioStatus = FloatingButtonService.getMediaService().requestAbsFocus();
						if (audioStatus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							break;
						} else {
							recording = true;
							recordText.setText("錄音中");
							recordButton.setBackgroundResource(R.drawable._bigrecord_red);
							recordOptionLayout.setVisibility(View.VISIBLE);
							recordPlayButton.setVisibility(View.VISIBLE);
							recordRedoButton.setVisibility(View.VISIBLE);
							recordSendButton.setVisibility(View.VISIBLE);
							// Once recording begins, the recording send button replaces the main
							// one; both call submitReport.
							sendButton.setVisibility(View.GONE);
						}

					} else {

						if (recordPending) {

							int audioStatus = FloatingButtonService.getMediaService().requestAbsFocus();
							if (audioStatus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
								break;
							} else {

								recordPending = false;
								recordButton.setBackgroundResource(R.drawable._bigrecord_red);
								recordText.setText("錄音中");
							}

						} else {

							FloatingButtonService.getMediaService().releaseFocus();
							recordPending = true; // record pending finish
							recordButton.setBackgroundResource(R.drawable._bigrecord_green);
							recordText.setText("按下重錄");
							photoButton.setVisibility(View.VISIBLE);
							photoButton.setClickable(true);
							textButton.setVisibility(View.VISIBLE);
							textButton.setClickable(true);
							// This break keeps control from reaching startRecorder below.
							stopRecorder();
							break;
						}

					}
					// Reached only when a new take is starting; photo and text stay locked until
					// it stops.
					photoButton.setVisibility(View.INVISIBLE);
					photoButton.setClickable(false);

					textButton.setVisibility(View.INVISIBLE);
					textButton.setClickable(false);

					startRecorder();

				}
				break;
			case R.id.activity_trafficreport2_comment_clear:
				// Only the field and hasComment are reset; comment keeps the last confirmed text
				// until confirm is pressed again.
				commentEdit.setText("");
				hasComment = false;
				break;
			case R.id.activity_trafficreprot2_comment_confirm:

				hideKeyboard(this);

				// The confirmed text is what the uploads send. An empty text is still stored and
				// sent as an empty comment, and hasComment only records whether it has characters.
				comment = commentEdit.getText().toString();
				if (comment.length() == 0) {
					hasComment = false;

				} else {
					hasComment = true;

					if (comment.length() > 0) {

					}
				}

				// The panel slides 800 px up and is hidden only when the animation ends; then the
				// back button returns.
				commentLayout.animate().translationY(-800).withEndAction(new Runnable() {
					@Override
					public void run() {
						commentLayout.setVisibility(View.GONE);
						backButton.setVisibility(View.VISIBLE);
					}
				}).start();
				commentOpen = false;
				break;
			case R.id.activity_trafficreport2_comment_back:

				if (commentOpen) {

					hideKeyboard(this);

					commentLayout.animate().translationY(-800).withEndAction(new Runnable() {
						@Override
						public void run() {
							commentLayout.setVisibility(View.GONE);
							backButton.setVisibility(View.VISIBLE);
						}
					}).start();
					commentOpen = false;
				}
				break;
			case R.id.activity_trafficreport2_recordplaybtn:

				// Playback is allowed only while a take is pending. A second tap stops playback,
				// releases the player and releases audio focus.
				if (!playing) {
					if (recordPending) {
						int audioStatus = FloatingButtonService.getMediaService().requestAbsFocus();
						if (audioStatus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						} else {

							playing = true;
							recordPlayButton.setText("停止");
							playRecording();
						}

					} else {
						break;
					}
				} else {

					FloatingButtonService.getMediaService().releaseFocus();
					playing = false;
					recordPlayButton.setText("播放");
					releasePlayer();
				}
				break;

			case R.id.activity_trafficreport2_textbtn:

				Log.i("Morgan", String.valueOf(hasComment));
				// Toggles the comment panel: it slides in and hides the back button, or slides out
				// the same way as the confirm and back buttons do.
				if (!commentOpen) {
					commentLayout.setVisibility(View.VISIBLE);
					commentLayout.animate().translationY(0).start();
					backButton.setVisibility(View.GONE);
					commentOpen = true;
				} else {
					if (commentOpen) {

						commentLayout.animate().translationY(-800).withEndAction(new Runnable() {
							@Override
							public void run() {
								commentLayout.setVisibility(View.GONE);
								backButton.setVisibility(View.VISIBLE);
							}
						}).start();
						commentOpen = false;
					}
				}
				break;

		}
	}

	/**
	 * Called once per long press from the touch listener and requires the recording permission.
	 * With no take yet it opens the recording controls, with a pending take it starts over, and
	 * while a take is running it returns without change. Each started take gets a new file and a
	 * fresh second counter.
	 */
	public final void startRecordTouch() {

		Log.e("onTouch", "press");

		if (permissionGranted == false) {
			Toast.makeText(_TrafficReport2Activity.this, "無法錄音，請到設定開啟權限。", Toast.LENGTH_SHORT).show();
		} else {
			recordHeld = true;
			if (!recording) {
				imageText.animate().translationY(50).setDuration(500).start();
				int audioStatus = FloatingButtonService.getMediaService().requestAbsFocus();
				if (audioStatus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					// No take started, so the release has nothing to stop.
					recordHeld = false;
					return;
				} else {
					recording = true;
					recordText.setText("錄音中");
					recordButton.setBackgroundResource(R.drawable._bigrecord_red);
					recordOptionLayout.setVisibility(View.VISIBLE);
					recordPlayButton.setVisibility(View.VISIBLE);
					recordRedoButton.setVisibility(View.VISIBLE);
					recordSendButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
				}

			} else {

				if (recordPending) {

					int audioStatus = FloatingButtonService.getMediaService().requestAbsFocus();
					if (audioStatus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						return;
					} else {

						recordPending = false;
						recordButton.setBackgroundResource(R.drawable._bigrecord_red);
						recordText.setText("錄音中");
					}

				} else {
					// Already recording: a second long press does nothing, and recordHeld stays
					// set so the release still stops the running take.
					return;
				}
			}
			photoButton.setVisibility(View.INVISIBLE);
			photoButton.setClickable(false);

			textButton.setVisibility(View.INVISIBLE);
			textButton.setClickable(false);

			startRecorder();

			// The returned count is not used; the count reaches the upload through elapsedSeconds.
			String.valueOf(startTimer());

		}
	}

	/**
	 * Ends a touch-started take: it releases audio focus, stops the recorder and marks the take
	 * pending. The recordPending guard makes a second call do nothing, such as the timer's
	 * 60-second stop after a release. Clearing recordHeld also makes the next timer tick cancel
	 * the timer.
	 */
	public final void finishRecordTouch() {

		Log.e("onTouch", "releaes");

		if (!recordPending) {
			FloatingButtonService.getMediaService().releaseFocus();
			recordPending = true; // record pending finish
			recordButton.setBackgroundResource(R.drawable._bigrecord_green);
			recordText.setText("按下重錄");
			photoButton.setVisibility(View.VISIBLE);
			photoButton.setClickable(true);
			textButton.setVisibility(View.VISIBLE);
			textButton.setClickable(true);
			stopRecorder();
			recordHeld = false;
		}

	}

	/**
	 * Validates, then sends. A detail type must be picked, a location with a non-empty address
	 * must exist, and a reverse-geocode result must have set roadName and placeId. An image or a
	 * recording selects the multipart upload, and with neither the form-encoded upload is used.
	 * Each failure dismisses the dialog and clears submitting, so the send button works again.
	 */
	public final void submitReport() throws AMapException {

		if (detailSuffix == "") {
			Toast.makeText(this, "請選擇" + reportTypeText.getText() + "的類別", Toast.LENGTH_SHORT).show();
			retryCount = 0;
			progressDialog.dismiss();
			submitting = false;
		} else {
			// addressName stays empty until a reverse-geocode result or the location picker fills
			// it, so it decides this check.
			if (latitude != null && longitude != null && !addressName.equals("") ) {

				// Marks a send as under way; the requestRegeocode callback reads this flag.
				reportInProgress = true;

				if (roadName != null && placeId!=null ) {

					Log.e("msg","imagepath : " + imagePath + ", new file Name : " + recordingFileName);

					if (imagePath != null || recordingFileName != null) {

						Log.e("msg","sendData");

						uploadReportWithAudio();

					} else {

						Log.e("msg","sendwithoutAudio");
						uploadReportWithoutAudio();

					}

				} else {
					// Reached when no lookup has yet produced roadName and placeId, for example
					// while the lookup is still running.
					Toast.makeText(_TrafficReport2Activity.this, "請設定交通報告位置", Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					submitting = false;
				}

			} else {
				Toast.makeText(this, "請設定交通報告位置", Toast.LENGTH_SHORT).show();
				retryCount = 0;
				progressDialog.dismiss();
				submitting = false;
			}

		}
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		// If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Works on a formatted address: it removes a fixed region prefix, stores the result in
	 * addressName and returns that field. When the prefix is absent, the field is returned
	 * unchanged, so callers assign the argument to addressName first, as requestRegeocode does.
	 */
	public final String trimRoadName(String roadName) {

		if (roadName.contains("香港特別行政區")){
			addressName = roadName.replaceAll("香港特別行政區","").trim();
		}
		Log.e("amapplaceapi", "RoadName : " + addressName);

		return addressName;
	}

	/**
	 * Seeds the report point from the user's last saved position and starts the reverse-geocode.
	 * Only points with both values above 0 are looked up, so 0.0 and western or southern
	 * coordinates count as unset. With the amap theme the point is first converted by
	 * CoordConverter.toAmap, and requestRegeocode converts it with toWgs before querying.
	 */
	public final void loadCurrentLocation() {

		try {

			progressDialog.setMessage("載入中. . . .");
			progressDialog.show();
			progressDialog.setCancelable(false);

			// preferences is assigned here and later read by onActivityResult, so this call must
			// come before any location result.
			preferences = getSharedPreferences("wespeed_preferences", MODE_PRIVATE);
			Double curLat, curLong;
			curLat = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LAT", Double.doubleToLongBits(0)));
			curLong = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LONG", Double.doubleToLongBits(0)));

			latitude = curLat;
			longitude = curLong;

			Log.e("amapplaceapi", "current latlng : " + curLat + ", " + curLong);

			geocoder = new Geocoder(getApplicationContext(), Locale.TRADITIONAL_CHINESE);

			if (latitude > 0 && longitude > 0) {

				String mapType = PrefsHelper.getString(_TrafficReport2Activity.this, "theme", "amap");

				if (mapType.equals("amap")){
					double[] convertedCoords = CoordConverter.toAmap(latitude, longitude);
					latitude = convertedCoords[0];
					longitude = convertedCoords[1];
				}

				requestRegeocode(); // Fetch address from lat/lng

			} else {
				locationText.setText("請設定交通報告位置");
				if (progressDialog.isShowing() || progressDialog != null) {
					progressDialog.dismiss();
				}
			}

		} catch (Exception e) {

			// Any failure leaves the point at 0.0, and submitReport then rejects sending because
			// addressName is still empty.
			latitude = 0.0;
			longitude = 0.0;
			locationText.setText("請設定交通報告位置");
			e.printStackTrace();
		}

	}

	// image
	public void getImage(View view) { // This will get an image from the gallery
		// or either take a new photo
		CharSequence choices[] = new CharSequence[] { "選擇相片", "相機拍照", "取消相片" };
		// The view option appears only once an image path is set. Choices are matched by their
		// label text, so the labels here and the comparisons below must stay identical.
		if (imagePath != null) {
			CharSequence choices1[] = new CharSequence[] { "選擇相片", "相機拍照", "取消相片", "查看相片" };
			choices = choices1;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("新增相片");

		final CharSequence[] labels = choices;
		alertDialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if (labels[item].equals("選擇相片")) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 333);
				} else if (labels[item].equals("取消相片")) {
					imagePath = null;
					imageText.setText("");
				} else if (labels[item].equals("相機拍照")) {
					// The camera writes into a new MediaStore row whose URI is kept in imageUri.
					// Request 334 in onActivityResult reads that field, and onDestroy deletes the
					// row.
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "IMG_" + Calendar.getInstance().getTime());
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, 334);

				} else if (labels[item].equals("查看相片")) {

					// Passes imageUri as a string under the bitmap key; for a gallery pick this is
					// the picked URI.
					Intent imageIntent = new Intent(getApplicationContext(), _ViewReportFullImageActivity.class);
					imageIntent.putExtra("bitmap", imageUri.toString());
					imageIntent.putExtra("activity", "traff");
					startActivity(imageIntent);

				}
			}
		});

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Plays the pending take from recordingDir plus recordingFileName. The completion listener
	 * resets the label and the playing flag, and the stop path in onClick releases the player and
	 * audio focus.
	 */
	public final void playRecording() {
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playing = false;
				recordPlayButton.setText("播放");
			}

		});

		try {

			player.setDataSource(recordingDir + recordingFileName);
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e("Exception", "Report Record prepare() failed");
		}
	}

	/**
	 * Posts the report as URL-encoded form data on a new thread and handles the JSON reply on the
	 * UI thread. The dialog text is set here, but the send click already showed the dialog.
	 */
	public void uploadReportWithoutAudio() {

		progressDialog.setMessage("上傳中. . .");
		Thread uploadReportThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HashMap<String, String> params = new HashMap<String, String>();

					// type joins the report type and detail suffix, so congestion and _03 give
					// congestion_03. The coordinates go as Double.toString text.
					params.put("type", reportType + detailSuffix);
					params.put("placeId", placeId);
					params.put("name", addressName);
					params.put("lat", latitude.toString());
					params.put("long", longitude.toString());
					params.put("userId", userId);
					params.put("street_name", streetName);

					if (comment != null) {
						params.put("comment", comment);
					}

					Log.e("msg", "params : " + params.toString());

					StringBuilder postData = new StringBuilder();

					// Parse param to parameter to string "paramkey=value&..."
					int count = 0;
					// HashMap order decides the field order, which is not fixed. Keys are written
					// raw and values URL-encoded as UTF-8, and count puts an & before every pair
					// but the first, as in type=accident_01&userId=42.
					for (String key : params.keySet()) {
						try {
							if (count != 0) {
								postData.append("&");
							}

							postData.append(key);
							postData.append("=");
							postData.append(URLEncoder.encode(params.get(key), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						count++;
					}

					URL url = new URL(server + "index.php?file=upload_mp3");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Accept-Charset", "UTF-8");
					// 10 s read and 15 s connect timeouts. A timeout throws into the catch below,
					// which shows the network-error toast and closes the screen.
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(15000);

					Log.i("msg", postData.toString());

					DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
					writer.writeBytes(postData.toString());
					writer.flush();
					writer.close();

					BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));

					String line;
					StringBuilder response = new StringBuilder();

					while ((line = in.readLine()) != null) {
						response.append(line);
					}

					Log.i("msg", String.valueOf(connection.getResponseCode()));
					Log.i("msg", connection.getResponseMessage());
					Log.e("msg", " repsonse : " + response.toString());
					// The reply must be JSON with string fields rscode and message; a parse
					// failure or a missing field also lands in the catch.
					JSONObject json = new JSONObject(response.toString());

					String rscode = json.getString("rscode");
					final String message = json.getString("message");

					Log.i("msg", "rscode : " + rscode);
					Log.i("msg", "message : " + message);

					connection.disconnect();

					// Dialogs, toasts and finish must run on the UI thread, so the worker posts
					// them.
					_TrafficReport2Activity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							progressDialog.dismiss();

							// A reply whose message equals this exact server text is shown in a
							// dialog, and the screen closes with result 1034 only when the dialog
							// is confirmed. Otherwise rscode 100 gives the success toast and
							// result 1034, any other code gives an error toast, and the screen
							// closes in both cases.
							if (message.equals("已經有其他會員提交這個報告")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(_TrafficReport2Activity.this);

								builder.setTitle(getResources().getString(R.string.SYS_MSG));
								builder.setMessage(message);
								builder.setPositiveButton(getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												setResult(1034);
												finish();
											}
										});
								alertDialog = builder.create();
								alertDialog.show();

							} else {

								if (rscode.equals("100")) {

									ToastHelper.show(_TrafficReport2Activity.this, "報告成功");
									setResult(1034);

								} else {

									ToastHelper.show(_TrafficReport2Activity.this, "發生錯誤");

								}
								finish();

							}

						}

					});
				} catch (Exception e) {
					// Any exception in the worker closes the screen after a network-error toast,
					// so a failed send is not retried here.
					Log.e("msg", "upload report failed " + e.toString());
					_TrafficReport2Activity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();
							ToastHelper.show(_TrafficReport2Activity.this, "網絡異常");
							finish();
						}
					});

					e.printStackTrace();
				}
			}
		});

		// The main thread does not wait: the worker posts its UI work when the reply comes.
		uploadReportThread.start();
	}

	/**
	 * Posts the same fields as the form upload plus exif_rotate and, when a take exists, mp3_sec.
	 * It uses multipart/form-data with an optional image part and an optional recording part, then
	 * handles the reply the same way as the form upload.
	 */
	public void uploadReportWithAudio() {

		Log.i("Morgan", imagePath + recordingFileName);

		// GENERATE HTTP POST REQEUST

		Thread uploadReportThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HashMap<String, String> params = new HashMap<String, String>();

					params.put("type", reportType + detailSuffix);
					params.put("placeId", placeId);
					params.put("name", addressName);
					params.put("lat", latitude.toString());
					params.put("long", longitude.toString());
					params.put("userId", userId);
					params.put("street_name", streetName);
					params.put("exif_rotate", exifRotate);


					if (comment != null) {
						params.put("comment", comment);
					}

					// mp3_sec takes elapsedSeconds, the last count written by the timer, which
					// only touch-started takes run.
					if (recordingFileName != null) {
						params.put("mp3_sec", elapsedSeconds);
					}

					URL url = new URL(server + "index.php?file=upload_mp3");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Accept-Charset", "UTF-8");
					// Each part is introduced by two hyphens plus this boundary and CRLF, and the
					// body ends with CRLF, --*****-- and CRLF.
					String boundary = "*****";
					String crlf = "\r\n";
					String twoHyphens = "--";

					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(15000);

					// write params
					OutputStream output = connection.getOutputStream();
					StringBuilder paramsb = new StringBuilder();
					Iterator<String> iterator;
					Log.e("msg", "Params : " + params.toString());
					paramsb.append(twoHyphens + boundary + crlf);
					// Each field becomes a part: a Content-Disposition header naming the key, a
					// blank line, the value, CRLF and the next boundary line.
					for (iterator = params.keySet().iterator(); iterator.hasNext();) {
						String key = iterator.next();

						paramsb.append("Content-Disposition: form-data; name=\"" + key + "\"" + crlf + crlf);
						paramsb.append(params.get(key)).append(crlf).append(twoHyphens + boundary + crlf);

					}

					paramsb.append(twoHyphens + boundary + crlf);



					// The field parts are written only together with the image header. With no
					// image, the buffered text is carried on and sent with the recording header
					// instead.
					if (imagePath != null) {
						File imageFile = new File(imagePath);

						paramsb.append(twoHyphens + boundary + crlf)
								.append("Content-Disposition: form-data; name=\"image\"; filename=\"" + imagePath + "\"" + crlf)
								.append("Content-Type: image/jpeg" + crlf + crlf);
						Log.i("Morgan","Writedatasb : " + "\n" + paramsb.toString());

						output.write(paramsb.toString().getBytes(StandardCharsets.UTF_8));

						// The file is copied in chunks sized by available() and capped at 10 MiB.
						// A 300 000-byte image is read in one pass; then available() returns 0,
						// the zero-length read returns 0 and the loop ends.
						FileInputStream fs = new FileInputStream(imageFile);
						int maxChunkSize = 1024 * 1024 * 10;
						int currentBufferSize, currentAvailableSize;
						currentAvailableSize = fs.available();
						currentBufferSize = Math.min(currentAvailableSize, maxChunkSize);
						byte[] imagebuffer = new byte[currentBufferSize];
						int bytesRead = fs.read(imagebuffer, 0, currentBufferSize);

						while (bytesRead > 0) {
							output.write(imagebuffer, 0, currentBufferSize);
							currentAvailableSize = fs.available();
							currentBufferSize = Math.min(currentAvailableSize, maxChunkSize);
							bytesRead = fs.read(imagebuffer, 0, currentBufferSize);
						}
						fs.close();
						// The image data ends with CRLF; the recording part's boundary line or the
						// closing delimiter below follows it.
						paramsb = new StringBuilder(crlf);
					}

				if (recordingFileName != null) {

					// The recording is read from the directory and name that startRecorder wrote,
					// so clearRecordingPaths after a redo removes this part.
					File recordFile = new File(recordingDir + recordingFileName);

					paramsb.append(twoHyphens + boundary + crlf)
							.append("Content-Disposition: form-data; name=\"recording\"; filename=\"" + recordingFileName + "\"" + crlf)
							.append("Content-Type: application/octet-stream" + crlf + crlf);
					Log.e("debug_taylor","Writedatasb : " + "\n" + paramsb.toString());

					output.write(paramsb.toString().getBytes(StandardCharsets.UTF_8));

					FileInputStream fs = new FileInputStream(recordFile);
					// The chunk cap for the recording is 100 MiB; otherwise it is copied the same
					// way as the image.
					int maxChunkSize = 1024 * 1024 * 100;
					int currentBufferSize, currentAvailableSize;
					currentAvailableSize = fs.available();
					currentBufferSize = Math.min(currentAvailableSize, maxChunkSize);
					byte[] recordingbuffer = new byte[currentBufferSize];
					int bytesRead = fs.read(recordingbuffer, 0, currentBufferSize);

					while (bytesRead > 0) {
						output.write(recordingbuffer, 0, currentBufferSize);
						currentAvailableSize = fs.available();
						currentBufferSize = Math.min(currentAvailableSize, maxChunkSize);
						bytesRead = fs.read(recordingbuffer, 0, currentBufferSize);
					}
					fs.close();
				}
					output.write(new StringBuilder().append(crlf).append(twoHyphens).append(boundary).append(twoHyphens).append(crlf).toString()
							.getBytes(StandardCharsets.UTF_8));
					output.flush();
					output.close();

					BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));

					String line;
					StringBuilder response = new StringBuilder();

					while ((line = in.readLine()) != null) {
						response.append(line);
					}

					Log.i("msg", String.valueOf(connection.getResponseCode()));
					Log.i("msg", connection.getResponseMessage());
					Log.e("msg", " repsonse : " + response.toString());
					JSONObject json = new JSONObject(response.toString());
					in.close();

					String rscode = json.getString("rscode");
					final String message = json.getString("message");

					Log.i("msg", "rscode : " + rscode);
					Log.e("msg", "message : " + message);

					connection.disconnect(); // close connection


					_TrafficReport2Activity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							progressDialog.dismiss();

							// Same reply handling as the form-encoded upload: the fixed message
							// text gives a dialog, and rscode 100 gives result 1034.
							if (message.equals("已經有其他會員提交這個報告")) {

								AlertDialog.Builder builder = new AlertDialog.Builder(_TrafficReport2Activity.this);

								builder.setTitle(getResources().getString(R.string.SYS_MSG));
								builder.setMessage(message);
								builder.setPositiveButton(getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												setResult(1034);
												finish();
											}
										});
								alertDialog = builder.create();
								alertDialog.show();
							} else {
								if (rscode.equals("100")) {

									ToastHelper.show(_TrafficReport2Activity.this, "報告成功");
									setResult(1034);

								} else {

									ToastHelper.show(_TrafficReport2Activity.this, "發生錯誤");

								}
								finish();
							}
						}
					});

				} catch (Exception e) {
					Log.e("msg", "upload report failed " + e.toString());
					e.printStackTrace();
					_TrafficReport2Activity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();
							ToastHelper.show(_TrafficReport2Activity.this, "網絡異常");
							finish();
						}
					});
				}
			}
		});

		uploadReportThread.start();

	}

	// Recording Controller
	public void startRecorder() {

		// Names the file from local time as year_month_day_hour_minute_second_report.mp3, with the
		// month made 1-based, so two takes started in the same second share a name. The directory
		// matches the one onCreate creates, and both fields are kept for playback and upload.
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();

		recordingDir = Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName()
				+ "/report_recording/";

		recordingFileName = today.year + "_" + (today.month + 1) + "_" + today.monthDay + "_" + today.hour + "_" + today.minute
				+ "_" + today.second + "_report.mp3";

		String recordingPath = recordingDir + recordingFileName;

		Log.e("debug_taylor", "Record File Path" + recordingDir + recordingFileName);

		// MediaRecorder needs this call order: source, then output format, then output file and
		// encoder, then prepare and start. Calls out of order throw IllegalStateException.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

		recorder.setOutputFile(recordingPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			recorder.prepare();
		} catch (IOException e) {
			Log.e("Exception", "Report Record prepare() failed");
			// No take: the recorder is dropped and the report goes without a recording part.
			recorder.release();
			recorder = null;
			clearRecordingPaths();
			ToastHelper.show(getApplicationContext(), "發生錯誤");
			return;
		}

		recorder.start();
	}

	/**
	 * Requires a started recorder, or none when startRecorder failed. The field is nulled so the
	 * next take builds a new MediaRecorder.
	 */
	public void stopRecorder() {
		if (recorder == null) {
			return;
		}
		recorder.stop();
		recorder.release();
		recorder = null;
	}

	/**
	 * Starts a fresh one-second counter for a held take: the first tick comes after 100 ms and
	 * then one every second on the Timer's thread, with the label update posted to the UI thread.
	 * Each call creates a new Timer, which stops only by cancelling itself.
	 */
	public final int startTimer() {

		secondsCounter = 0;

		final Timer timer = new Timer();

		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {

				secondsCounter++;

				elapsedSeconds = String.valueOf(secondsCounter);

				Log.e("mp3sec","mp3sec : " + elapsedSeconds);

				_TrafficReport2Activity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						String recordTime;

						// Label formats: 7 gives 0:07 and 25 gives 0:25. At 60 the take is ended
						// through finishRecordTouch, the timer is cancelled and 1:00 is shown.
						if (secondsCounter < 10) {

							recordTime = "錄音中0:0" + secondsCounter;

						} else if (secondsCounter >= 60) {

							if (secondsCounter >= 60) {

								ToastHelper.show(getApplicationContext(), "已超過錄音時間上限");
								longPressed = false;
								finishRecordTouch();

								timer.cancel();

								recordTime = "錄音中1:00";

							} else {

								recordTime = "錄音中0:00";

							}

						} else {

							recordTime = "錄音中0:" + secondsCounter;

						}

						// After the press is released recordHeld is false, so the next tick writes
						// the re-record label and cancels the timer. The counter keeps its last
						// value for mp3_sec.
						if (!recordHeld) {
							recordText.setText("按下重錄");
							timer.cancel();
						} else {
							recordText.setText(recordTime);
						}

					}

				});

			}

		};

		timer.schedule(timerTask, 100, 1000);

		return secondsCounter;

	}

	/**
	 * Requires a player created by playRecording; it is released and the field cleared.
	 */
	public void releasePlayer() {
		player.release();
		player = null;
	}

	// Regeocode API call
	public void requestRegeocode() {

		// Reverse-geocodes the current point asynchronously with a new GeocodeSearch and listener
		// per call. The callback fills roadName, placeId, streetName and addressName, then either
		// shows the address or, when reportInProgress is true, starts the upload chosen by the
		// same image-or-recording rule as submitReport.
		geocodeSearch = new GeocodeSearch(getApplicationContext());
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rcode) {
			}

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rcode) {
				Log.e("amaplaceapi", "result rcode : " + rcode);
				if (rcode == AMapException.CODE_AMAP_SUCCESS) {

					if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getRoads() != null) {

						LatLonPoint latLonPoint = result.getRegeocodeQuery().getPoint();

						// The road name comes from the first road and the address from the
						// formatted address. Both are converted by OpenCC S2HK from Simplified to
						// Hong Kong Traditional characters.
						roadName = extractRoadName(result);
						roadName = ChineseConverter.convert(roadName, ConversionType.S2HK, _TrafficReport2Activity.this.getApplicationContext());
						placeId = result.getRegeocodeAddress().getAdCode();
						streetName = roadName;
						addressName = result.getRegeocodeAddress().getFormatAddress();
						addressName = ChineseConverter.convert(addressName, ConversionType.S2HK,_TrafficReport2Activity.this.getApplicationContext());
						addressName = trimRoadName(addressName);

						// An absent or literal "null" district code becomes 00000, so placeId is
						// set after every successful result.
						if ( placeId == null || placeId.equals("null") ){

							placeId = "00000";

						}

						Log.e("amapplaceapi", "lat : " + latLonPoint.getLatitude() + ", lng : " + latLonPoint.getLongitude());
						Log.e("amapplaceapi", "curlocationName : " + streetName + " ,addresslocaName : " + addressName);
						Log.e("amapplaceapi", "placeid : " + placeId);

						if (roadName != null && placeId!=null) {

							// When the dialog is still showing, this result closes it and sets
							// reportInProgress, so the next result reaching this point starts an
							// upload instead of only updating the label.
							if (!reportInProgress){
								addressName = trimRoadName(addressName);

								locationText.setText(addressName);

								if (!reportInProgress && progressDialog != null && progressDialog.isShowing()) {
									reportInProgress = true;
									progressDialog.dismiss();
								}

							} else {

								Log.e("msg","imagepath : " + imagePath + ", new file Name : " + recordingFileName);

								if (imagePath != null || recordingFileName != null) {

									Log.e("msg","sendData");

									uploadReportWithAudio();

								} else {

									Log.e("msg","sendwithoutAudio");
									uploadReportWithoutAudio();

								}

							}

						}

					} else {
						// With no address or roads, a placeholder road and "00000" are stored, and
						// the address keeps its previous value. The loading dialog is closed.
						roadName = "無名路";
						placeId = "00000";
						roadNames.add(roadName);
						progressDialog.dismiss();
					}

				} else if (rcode == 27) {

					// Network Error
					submitting = false;
					progressDialog.dismiss();

					ToastHelper.show(_TrafficReport2Activity.this, "網絡異常");


				} else {
					// Any other code also clears submitting, so the user can send again.
					submitting = false;
					progressDialog.dismiss();
					ToastHelper.show(getApplicationContext(), "發生未知錯誤：");
				}

			}
		});

		// The query uses the point converted by CoordConverter.toWgs, a 200 m radius and the AMAP
		// coordinate type.
		double[] wgs = CoordConverter.toWgs(latitude, longitude);
		LatLonPoint lpoint = new LatLonPoint(wgs[0], wgs[1]);
		RegeocodeQuery query = new RegeocodeQuery(lpoint, 200, GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);

		// Update current query time to hashmap
		regeocodeTimes.put(lpoint, new Date().getTime());
	}

	// Returns the first road's name without fullwidth dashes
	public final String extractRoadName(RegeocodeResult result) {

		List<RegeocodeRoad> regeocodeRoads = result.getRegeocodeAddress().getRoads();

		Log.e("amapplaceapi", "road roadname : " + result.getRegeocodeAddress().getRoads());
		Log.e("amapplaceapi", "road building : " + result.getRegeocodeAddress().getBuilding());
		Log.e("amapplaceapi", "road city : " + result.getRegeocodeAddress().getCity());
		Log.e("amapplaceapi", "road foramtaddress : " + result.getRegeocodeAddress().getFormatAddress());
		Log.e("amapplaceapi", "road neighborhood : " + result.getRegeocodeAddress().getNeighborhood());
		Log.e("amapplaceapi", "road township: " + result.getRegeocodeAddress().getTownship());

		// An empty road list gives an empty name, which still passes the non-null checks. A first
		// road named A－B becomes AB.
		if (regeocodeRoads.isEmpty()) {
			return "";
		}
		RegeocodeRoad road = regeocodeRoads.get(0);
		DebugLog.log("debug_casey2", road.getName());
		return road.getName().replace("－", "").trim();
	}

	public void clearRecordingPaths() {
		// With both fields null, the next submit has no recording: submitReport and the regeocode
		// callback pick the form upload unless an image is set, and the multipart upload skips the
		// recording part.
		recordingFileName = null;
		recordingDir = null;
	}

}
