/*
 * Shows one traffic report, whose details arrive as intent extras, together with its comment
 * thread, and lets the user reply with text, a photo or a held-button voice clip. Every network
 * call runs on its own background thread and posts its results back with runOnUiThread. Each
 * successful upload ends in loadComments(true), which rebuilds the list and dismisses the shared
 * progress dialog. A receiver for the "Comment" action handles row requests: start a reply, open
 * an image, play a clip, hide the keyboard or flag a comment. parentId, the permission flag
 * request and the recording fields are state shared across these paths.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Comment;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.cyteLin.notify.ImagePathResolver;
import com.cyteLin.notify.ImageUtil;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.CommentAdapter;
import com.cyteLin.notify.HttpClient2;
import com.permissionx.guolindev.PermissionX;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen controller that also serves as the click listener for its own buttons. Its public
 * fields are the shared state that the UI thread, the upload threads, the polling runnable and the
 * broadcast receiver all read and write.
 */
public class _ViewReportActivity extends AppCompatActivity implements View.OnClickListener {
    public TextView typeDetailText, addressText, nameText, likeCountText, dislikeCountText, commentSizeText, recordCountText, theReplyToText, reportCommentText;
    public View mView = null;
    public String commentText;
    public String reportTypeDetailText, reportAddressText, reportNameText;
    public String reportLikeCount, reportDislikeCount;
    public String userName;
    public LinearLayout replyMess, commentLay, statPopupMainLay;
    public ScrollView theScrollView;
    /**
     * reportId comes from the "reportid" extra and defaults to 0. Each upload copies it into
     * reportIdForUpload on the UI thread just before starting its thread, and the thread reads the
     * copy.
     */
    public int reportId, logoId, reportIdForUpload;
    public ImageButton backButton;
    public Button likeButton, dislikeButton, sendButton, imgSelButton, voiceButton, theReplyCancel, reportVoiceButton;
    /**
     * Rewritten from customer.getId() by every upload and report method right before it starts its
     * thread.
     */
    public String memberId;
    public EditText commentEdittext;
    public String commentExtra = null;
    public String mp3Path = null;
    public String imgUrl = null;
    public ListView commentList;
    /**
     * Backing list of the CommentAdapter, created once. loadComments replaces its contents in
     * place on the main thread, and never swaps in a new list.
     */
    public ArrayList<Comment> comment = new ArrayList<>();
    /**
     * Holds at most the report's own clip path, added in onCreate when the "mp3path" extra is not
     * the string "null". The report's play button always plays entry 0.
     */
    public ArrayList<String> mp3List = new ArrayList<>();
    public ArrayList<String> imgList = new ArrayList<>();
    public CommentAdapter commentAdapter;
    public BroadcastReceiver commentReceiver;
    /**
     * Target comment id for the next post: 0 means a top-level comment. The Cm_Reply broadcast
     * sets it, the reply cancel button clears it, and each successful upload resets it to 0 before
     * reloading.
     */
    public int parentId = 0;
    public Bitmap bitmap = null;
    public String imagePath = null;
    public String selectedPath = null;
    public Bitmap theBitmap = null;
    public Bitmap imgBitmapNoDialog = null;
    /**
     * Replaced on every showProgressDialog call. All the isShowing/dismiss checks therefore act
     * only on the most recently created dialog.
     */
    public ProgressDialog theProgressDialog;
    public MediaPlayer viewPlayer = null;
    public MediaRecorder viewRecorder = null;
    /**
     * Set by startRecording, read by uploadVoice to locate the file, and cleared by
     * resetUiAfterUpload after a successful voice upload.
     */
    public String viewRecordingName, viewRecordingDir = null;
    public Boolean viewRecording = false;
    public Handler theHandler;
    public Runnable runnable;
    public Drawable theDrawable = null;
    public String responseStr = null;
    public Boolean isPlaying = false;
    public ImageView typeLogo, reportImage;

    /**
     * Becomes true only when PermissionX reports microphone, storage and camera all granted.
     * Recording and image picking are refused while it is false.
     */
    public boolean request = false;
    /**
     * Hold flag for the voice button. toggleRecording starts a recording when it is true and stops
     * and uploads when it is false, so it must be set before each toggleRecording call.
     */
    public Boolean voicePress = false;
    /**
     * True between a started and a stopped recording. The timer task reads it on the timer thread
     * to cancel itself, and the release handler reads it to decide whether to stop.
     */
    public boolean isRecording = false;
    public Customer customer;
    public ApiClient customerProvider;
    /**
     * Never reassigned in this class, so every image upload sends "0" as exif_rotate. Camera
     * photos are rotated locally before upload instead.
     */
    public String exifRotate = "0";
    /**
     * For camera shots this is set before the capture intent starts, because the result intent's
     * data is not read for that request. For gallery picks it comes from the result.
     */
    public Uri imgUri;
    /**
     * Records where the last uploaded image came from. onDestroy deletes the image only for
     * "CAMERA_PHOTO", the one case where this activity created the MediaStore entry itself.
     */
    public String whereImgSource = "MAIN";
    public AlertDialog imgDialog;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_viewreport);
        Log.i("viewfullimg", "viewreport oncreate");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The receiver is registered, permissions are requested and the customer is loaded before
        // any view is wired up. The customer field must be set before it is read for userName
        // further down and in the click handlers.
        registerCommentReceiver();
        requestPermissions();
        loadCustomerBundle();

        theScrollView = findViewById(R.id.activity_viewreport_scrollview);
        int height = theScrollView.getMeasuredHeight();
        Log.e("scrollview", "scrollview height : " + height);

        if (theScrollView.getMeasuredHeight() > 250) {
            ViewGroup.LayoutParams params = theScrollView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = 250;
            theScrollView.setLayoutParams(params);
        }

        commentList = findViewById(R.id.comment_list);
        commentLay = findViewById(R.id.activity_viewreport_commentlay);
        commentLay.setOnClickListener(this);
        statPopupMainLay = findViewById(R.id.activity_main_statpopuplinearmain);
        statPopupMainLay.setOnClickListener(this);
        backButton = findViewById(R.id.activity_viewreportp_backbtn);
        backButton.setOnClickListener(this);

        mView = findViewById(android.R.id.content).getRootView();

        // Missing string extras come back null. A null "mp3path" or "img" makes the equals checks
        // below throw, and the catch only logs it, so in that case the clip or image is not
        // loaded.
        try {
            reportId = getIntent().getIntExtra("reportid", 0);
            reportLikeCount = getIntent().getStringExtra("reportlike");
            reportDislikeCount = getIntent().getStringExtra("reportdis");
            reportTypeDetailText = getIntent().getStringExtra("reporttypedetail");
            reportAddressText = getIntent().getStringExtra("address");
            reportNameText = getIntent().getStringExtra("user");
            logoId = getIntent().getIntExtra("logo", 0);
            commentExtra = getIntent().getStringExtra("CM");
            mp3Path = getIntent().getStringExtra("mp3path");
            imgUrl = getIntent().getStringExtra("img");

            // The string "null" marks an absent clip or image, as the server-side data does. Only
            // a real path or URL is queued for playback or downloaded.
            if (!mp3Path.equals("null")) mp3List.add(mp3Path);
            if (!imgUrl.equals("null")) loadCommentImage(imgUrl);

            Log.i("ViewReport", "Report ID : " + reportId);
            Log.i("ViewReport", "Reportlike : " + reportLikeCount);
            Log.i("ViewReport", "Reportdislike : " + reportDislikeCount);
            Log.i("ViewReport", "Reporttypedetail : " + reportTypeDetailText);
            Log.i("ViewReport", "ReportAddress : " + reportAddressText);
            Log.i("ViewReport", "Reportuser : " + reportNameText);
            Log.i("ViewReport", "ReportlogoID : " + logoId);
            Log.i("ViewReport", "ReportCm : " + commentExtra);
            Log.i("ViewReport", "Reportmp3Path : " + mp3Path);
            Log.i("ViewReport", "Reportimg : " + imgUrl);

        } catch (Exception e) {
            Log.e("ViewReport", "GetReport ERROR : " + e.toString());
        }

        commentSizeText = findViewById(R.id.activity_viewreport_cmsize);
        typeDetailText = findViewById(R.id.activity_main_popupdetailstext1);
        addressText = findViewById(R.id.activity_main_popupdetailstext3);
        nameText = findViewById(R.id.activity_main_popupdetailstext4);
        dislikeButton = findViewById(R.id.activity_main_popupdislikebtn);
        dislikeButton.setOnClickListener(this);
        likeButton = findViewById(R.id.activity_main_popuplikebtn);
        likeButton.setOnClickListener(this);
        likeCountText = findViewById(R.id.popuplike_text);
        likeCountText.setText(reportLikeCount);
        dislikeCountText = findViewById(R.id.popupdislike_text);
        dislikeCountText.setText(reportDislikeCount);
        typeLogo = findViewById(R.id.activity_main_bottom_popupdetailstype);
        reportCommentText = findViewById(R.id.activity_viewreport_cmtext);
        reportCommentText.setText(commentExtra);
        // The comment text is hidden both when the extra was missing and when it carries the
        // literal "null".
        reportCommentText.setVisibility(commentExtra == null || commentExtra.equals("null") ? View.GONE : View.VISIBLE);
        reportImage = findViewById(R.id.activity_viewreport_img);
        reportImage.setVisibility(imgUrl == null || imgUrl.equals("null") ? View.GONE : View.VISIBLE);
        reportVoiceButton = findViewById(R.id.activity_viewreport_voiceplaybtn);
        reportVoiceButton.setOnClickListener(this);
        // The play button is shown only if onCreate queued a clip, which guarantees that
        // mp3List.get(0) in onClick has an entry.
        reportVoiceButton.setVisibility(mp3List.isEmpty() ? View.GONE : View.VISIBLE);

        commentEdittext = findViewById(R.id.parent_cm_edt);
        replyMess = findViewById(R.id.cm_reply_mess);
        theReplyToText = findViewById(R.id.cm_replyTo);
        theReplyCancel = findViewById(R.id.cm_replycancel);
        sendButton = findViewById(R.id.cm_send);
        sendButton.setOnClickListener(this);
        imgSelButton = findViewById(R.id.cm_imgsel);
        imgSelButton.setOnClickListener(this);

        recordCountText = findViewById(R.id.recordCount);
        voiceButton = findViewById(R.id.cm_voiceMess);
        // Press-and-hold recording. Down plays a cue sound, blinks the button and clears the hold
        // flag. The first move event more than 500 ms after the press starts recording. Release or
        // cancel under 500 ms only shows a hint; otherwise it stops and uploads. Example: press,
        // move at 600 ms (recording starts), release at 4 s (stop and upload).
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final Animation animBlink = new AlphaAnimation(1.0f, 0.5f);
                animBlink.setDuration(500); //You can manage the time of the blink with this parameter
                animBlink.setRepeatMode(Animation.REVERSE);
                animBlink.setRepeatCount(1);

                // The blink uses an alpha of 1.0 to 0.5 over 500 ms with one reverse repeat, so
                // the button dims and returns once per press.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("cmVoice","Pressed");
                    FloatingButtonService.getMediaService().playraw(getApplicationContext(), R.raw.tz092);
                    voiceButton.startAnimation(animBlink);
                    voicePress=false;
                }

                // The !voicePress guard makes only the first qualifying move event start a
                // recording. Later moves in the same hold are ignored.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (motionEvent.getEventTime() - motionEvent.getDownTime() > 500) {
                        if(!voicePress) {
                            voicePress = true;
                            toggleRecording();
                        }
                    }
                }

                // The button is only stopped when isRecording is true. A long press that never
                // produced a move past 500 ms therefore ends without any toggle.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.e("cmVoice","Release");
                    if (motionEvent.getEventTime() - motionEvent.getDownTime() < 500) {
                        ToastHelper.show(getApplicationContext(),"長按錄音，放下發送");
                    } else {
                        if (isRecording) {
                            voicePress=false;
                            toggleRecording();
                        }
                    }
                    // Returning false leaves the event unconsumed, so the button's own press
                    // handling still runs.
                    return false;
                }
                return false;
            }
        });

        addressText.setText(reportAddressText);
        // Splits the type detail after its seventh character onto two lines, so this text must be
        // at least 7 characters long. Example: "ABCDEFGHIJ" is shown as "ABCDEFG" over "HIJ".
        typeDetailText.setText(reportTypeDetailText.substring(0, 7) + "\n" + reportTypeDetailText.substring(7));
        nameText.setText(reportNameText);
        typeLogo.setImageResource(logoId);
        // The viewer's own name is passed into every Comment that loadComments builds.
        userName = customer.getName();

        // All three callbacks re-run updateInputButtons, so the send and attachment buttons track
        // the text on every edit.
        commentEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                updateInputButtons();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateInputButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateInputButtons();
            }
        });

        // The dialog shown here is dismissed by the first loadComments run, whether it succeeds or
        // fails.
        showProgressDialog(_ViewReportActivity.this);
        loadComments(false);

//回報留言背景執行續
        theHandler = new Handler();
        // Polls for new comments. The runnable runs on the main thread, where loadComments starts
        // its own worker, and it reposts itself every 30 s until onDestroy removes it. A failure
        // is logged and does not break the chain.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    loadComments(false);
                } catch (Exception e) {
                    Log.e("error_updatemarker_s", "updatemarker()[Service] failed : " + e.toString());
                }
                theHandler.postDelayed(this, 30000);
            }
        };
        theHandler.postDelayed(runnable, 30000);
        // Runs on every creation, so recordings left from an earlier visit are deleted before new
        // ones are made.
        prepareRecordingDir();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("viewReportActivity", "onDestroy");
        // theProgressDialog is never null here because onCreate always calls showProgressDialog.
        if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
        if (viewPlayer != null) stopPlayback();
        // Unregisters the receiver registered in onCreate. This must happen exactly once per
        // registration.
        if (commentReceiver != null) unregisterReceiver(commentReceiver);
        if (theHandler != null) theHandler.removeCallbacks(runnable);
        if (imgDialog != null && imgDialog.isShowing()) imgDialog.dismiss();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (commentAdapter != null) {
            commentAdapter.notifyDataSetChanged();
        }
        // Only camera captures are removed, because for those this activity inserted the
        // MediaStore row in showImagePicker. Gallery images belong to the user.
        if (imgUri != null && whereImgSource.equals("CAMERA_PHOTO"))
            ImageUtil.deleteImage(imgUri, getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the hold flag. The touch listener's next move past the threshold then sets it
        // again and starts a new recording.
        voicePress = false;
        Log.i("Casey_main","onPause");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("onResult", "onActivityResultrequestCode" + requestCode + "\n" + " resultCode=" + resultCode);

        if (resultCode == RESULT_OK) {
            // Gallery result: the image is loaded from the picked URI, scaled with 1200 by 1200
            // passed as the bounds, compressed and saved under the resolved path. uploadImage is
            // then given the path returned by saveImage.
            if (requestCode == 333) {
                try {
                    imgUri = intent.getData();
                    imagePath = ImagePathResolver.getPath(getApplicationContext(), imgUri);
                    Bitmap profileBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
                    profileBitmap = ImageUtil.scale(profileBitmap, 1200, 1200);
                    byte[] compressedBytes = ImageUtil.compress(profileBitmap);
                    imagePath = ImageUtil.saveImage(compressedBytes, imagePath);
                    uploadImage(imagePath);
                    whereImgSource = "PICK_IMAGE";
                } catch (IOException e) {
                    ToastHelper.show(getApplicationContext(), "發生錯誤");
                    e.printStackTrace();
                }
            }

            // Camera result: the photo is read back from the imgUri prepared before capture, and
            // the EXIF rotation read from its file is applied before scaling. Camera files can
            // carry orientation as a tag rather than as rotated pixels.
            if (requestCode == 334) {

                try {
                    imagePath = ImagePathResolver.getPath(getApplicationContext(), imgUri);
                    Bitmap profileBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
                    profileBitmap = ImageUtil.rotate(profileBitmap, ImageUtil.getExifRotation(imagePath));
                    profileBitmap = ImageUtil.scale(profileBitmap, 1200, 1200);
                    byte[] compressedBytes = ImageUtil.compress(profileBitmap);
                    imagePath = ImageUtil.saveImage(compressedBytes, imagePath);
                    Log.e("ImageUtil", "imgui : " + imgUri + ", imagepath : " + imagePath);
                    uploadImage(imagePath);
                    whereImgSource = "CAMERA_PHOTO";

                } catch (IOException e) {
                    ToastHelper.show(getApplicationContext(), "發生錯誤");
                    e.printStackTrace();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            ToastHelper.show(getApplicationContext(), "己取消");
            if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Like and dislike send the same request with only the type string differing. The server's
        // new counts replace both labels.
        switch (view.getId()) {
            case R.id.activity_viewreportp_backbtn:
                finish();
                break;
            case R.id.activity_main_popuplikebtn:
                Log.e("Casey_sendCm", "Like");
                sendLike("like", reportId, customer.getId());
                break;
            case R.id.activity_main_popupdislikebtn:
                Log.e("Casey_sendCm", "Dislike");
                sendLike("dislike", reportId, customer.getId());
                break;
            case R.id.cm_send:
                showProgressDialog(_ViewReportActivity.this);
                sendComment();
                break;
            case R.id.cm_imgsel:
                // The permission result arrives later through the PermissionX callback. This tap
                // only asks for permissions, and the user must tap again once request is true.
                if (!request) {
                    requestPermissions();
                    return;
                }
                showImagePicker();
                break;
            case R.id.activity_main_statpopuplinearmain:
                hideKeyboard(_ViewReportActivity.this);
                break;
            case R.id.activity_viewreport_voiceplaybtn:
                // The button is visible only when mp3List holds the report clip, so index 0
                // exists.
                togglePlayback(mp3List.get(0));
                break;
        }
    }

    public final void updateInputButtons() {
        // With empty text, the send button fades out over 1 s and then the image and voice buttons
        // fade in. With text, the swap happens only while the send button is hidden, so typing
        // more characters does not restart its fade-in.
        if (commentEdittext.getText().length() == 0) {
            // Animate the visibility of the sendButton
            sendButton.animate().alpha(0.0f).setDuration(1000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    sendButton.setVisibility(View.GONE);
                    imgSelButton.setVisibility(View.VISIBLE);
                    imgSelButton.setAlpha(0.0f);
                    imgSelButton.animate().alpha(1.0f).setDuration(1000).start();
                    voiceButton.setVisibility(View.VISIBLE);
                    voiceButton.setAlpha(0.0f);
                    voiceButton.animate().alpha(1.0f).setDuration(1000).start();
                }
            }).start();

        } else if (sendButton.getVisibility() == View.GONE) {
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setAlpha(0.0f);
            sendButton.animate().alpha(1.0f).setDuration(1000).start();
            imgSelButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a text comment, or a reply when parentId is non-zero, as a URL-encoded form. On
     * success it reloads the thread and scrolls to the newest row.
     */
    public final void sendComment() {
        commentText = commentEdittext.getText().toString();

        // Empty input sends nothing and only dismisses the dialog that the send click opened.
        if (commentText.length() == 0 || commentText.equals("") || commentText == null) {
            if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
            return;
        }

        // The ids are copied into fields on the UI thread before the worker starts. The worker
        // also reads commentText, which the later setText("") does not change.
        memberId = String.valueOf(customer.getId());
        reportIdForUpload = reportId;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Builds key=value pairs joined by "&", with each value URL-encoded in UTF-8.
                    // The HashMap decides the key order. Example: a comment "a b" becomes
                    // "comment=a+b".
                    String query = "";
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "comment");
                    params.put("comment", commentText);
                    params.put("rt_report_id", String.valueOf(reportIdForUpload));
                    params.put("member_id", String.valueOf(memberId));
                    params.put("parent_id", String.valueOf(parentId));

                    boolean first = true;
                    StringBuilder sb = new StringBuilder();
                    for (String key : params.keySet()) {

                        try {
                            if (first) {
                                first = false;
                            } else {
                                sb.append("&");
                            }
                            sb.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    URL url = new URL("https://reports.example/index.php?file=api_comment");
                    Log.i("Casey_sendCm", url.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);

                    query = sb.toString();
                    Log.i("Casey_sendCm", sb.toString());
                    // writeBytes keeps only the low byte of each char. That is enough here because
                    // URLEncoder output is pure ASCII.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(query);
                    wr.flush();
                    wr.close();

                    // Reading the response code completes the request. The body read next is only
                    // logged.
                    int responseCode = urlConnection.getResponseCode();
                    String responseMessage = urlConnection.getResponseMessage();
                    String responseString = "";

                    Log.i("Casey_sendCm", String.valueOf(responseCode));
                    Log.i("Casey_sendCm", responseMessage);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    StringBuilder responseOutput = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        responseOutput.append(line);
                        responseOutput.append("\n");
                    }
                    responseString = responseOutput.toString();

                    Log.i("Casey_sendCm", responseString);

                    urlConnection.disconnect();
                    // The reply target is reset only after a successful post. loadComments(true)
                    // dismisses the dialog and jumps to the last row.
                    parentId = 0;
                    loadComments(true);
                } catch (Exception e) {
                    ToastHelper.show(getApplicationContext(),"發生未知錯誤");
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }).start();

        // Runs at once on the UI thread without waiting for the post: the input is cleared, the
        // reply banner hidden and the keyboard closed.
        commentEdittext.setText("");
        replyMess.setVisibility(View.GONE);
        hideKeyboard(this);
    }

    /**
     * Sends a multipart form with the report, member, parent and rotation fields plus the JPEG at
     * imgPath. On success it resets parentId and reloads the list.
     */
    public void uploadImage(final String imgPath) {
        memberId = String.valueOf(customer.getId());
        reportIdForUpload = reportId;
        Thread theUploadImgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Field values are captured when the worker runs, so parentId reflects any
                    // reply chosen up to that moment.
                    Map<String, String> param = new HashMap<>();
                    param.put("type", "photos");
                    param.put("rt_report_id", String.valueOf(reportIdForUpload));
                    param.put("member_id", String.valueOf(memberId));
                    param.put("parent_id", String.valueOf(parentId));
                    param.put("exif_rotate", exifRotate);

                    Log.e("sendImg", "params : " + param);
                    URL url = new URL("https://reports.example/index.php?file=api_comment");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    // Every part delimiter, and the closing "--*****--" line, must use the same
                    // literal boundary declared here.
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "*****");

                    // Waits at most 15 s to connect and 10 s between reads. A timeout lands in the
                    // catch below, which dismisses the dialog and shows a toast.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);

                    OutputStream wr = connection.getOutputStream();
                    StringBuilder sb = new StringBuilder();
                    // Each text part is a Content-Disposition header, a blank line and the value,
                    // followed by a delimiter line.
                    sb.append("--").append("*****").append("\r\n");
                    for (String key : param.keySet()) {
                        sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n\r\n");
                        sb.append(param.get(key)).append("\r\n");
                        sb.append("--").append("*****").append("\r\n");
                    }
                    sb.append("--").append("*****").append("\r\n");

                    // The text parts are written to the stream only inside this branch. With a
                    // null path the body carries only the closing delimiter.
                    if (imgPath != null) {
                        File imgFile = new File(imgPath);

                        sb.append("--").append("*****").append("\r\n");
                        sb.append("Content-Disposition: form-data; name=\"image\"; filename=\"").append(imgPath).append("\"").append("\r\n");
                        sb.append("Content-Type: image/jpeg").append("\r\n\r\n");
                        Log.i("sendImg", "Writedatasb : " + "\n" + sb.toString());

                        wr.write(sb.toString().getBytes(StandardCharsets.UTF_8));

                        FileInputStream fis = new FileInputStream(imgFile);
                        // The buffer is sized from available() and capped at 80 MiB, so a typical
                        // saved JPEG is copied in a single read.
                        int maxBufferSize = 80 * 1024 * 1024;
                        int bufferSize = Math.min(fis.available(), maxBufferSize);
                        byte[] buffer = new byte[bufferSize];
                        int bRead = fis.read(buffer, 0, bufferSize);

                        while (bRead > 0) {
                            wr.write(buffer, 0, bufferSize);

                            bufferSize = Math.min(fis.available(), maxBufferSize);
                            bRead = fis.read(buffer, 0, bufferSize);
                            wr.write(("\r\n--" + "*****" + "--\r\n").getBytes(StandardCharsets.UTF_8));
                            fis.close();
                        }
                    }
                    // Ends the multipart body with the closing boundary.
                    wr.write(("\r\n--" + "*****" + "--\r\n").getBytes(StandardCharsets.UTF_8));

                    // getResponseCode sends the request. A failing status then makes
                    // getInputStream throw, which leads to the catch.
                    int responseCode = connection.getResponseCode();
                    String responseMessage = connection.getResponseMessage();
                    String responseString = "";

                    Log.i("sendImg", String.valueOf(responseCode));
                    Log.i("sendImg", responseMessage);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        responseOutput.append(line);
                        responseOutput.append("\n");
                    }
                    responseString = responseOutput.toString();

                    Log.i("sendImg", responseString);

                    reader.close();
                    wr.flush();
                    wr.close();
                    connection.disconnect();
                    // A successful upload resets the reply target. The reload dismisses the dialog
                    // and scrolls to the newest comment.
                    parentId = 0;
                    loadComments(true);
                } catch (Exception e) {
                    Log.e("error_upload", "[ViewReportActivity] Upload Report failed : " + e.toString());
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            ToastHelper.show(getApplicationContext(), "發生未知錯誤，或相片無法使用");
                        }
                    });

                    e.printStackTrace();
                }
            }
        });

        theUploadImgThread.start();

        // The input and reply banner are cleared immediately, without waiting for the upload
        // result.
        commentEdittext.setText("");
        replyMess.setVisibility(View.GONE);
    }

    /**
     * Uploads the recorded voice comment together with its length in seconds.
     */
    public void uploadVoice(final String mp3_sec) {
        // The ids are captured before the thread starts, as in the other uploads. mp3_sec is the
        // counter value passed from toggleRecording, or "0".
        memberId = String.valueOf(customer.getId());
        reportIdForUpload = reportId;

        Thread theRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("voicebtn", "mp3_sec : " + mp3_sec);
                    Map<String, String> param = new HashMap<>();
                    param.put("type", "mp3");
                    param.put("rt_report_id", String.valueOf(reportIdForUpload));
                    param.put("member_id", String.valueOf(memberId));
                    param.put("mp3_sec", mp3_sec);
                    param.put("parent_id", String.valueOf(parentId));

                    URL url = new URL("https://reports.example/index.php?file=api_comment");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "*****");

                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);

                    OutputStream wr = connection.getOutputStream();
                    StringBuilder sb = new StringBuilder();
                    sb.append("--").append("*****").append("\r\n");
                    for (String key : param.keySet()) {
                        sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n\r\n");
                        sb.append(param.get(key)).append("\r\n");
                        sb.append("--").append("*****").append("\r\n");
                    }
                    sb.append("--").append("*****").append("\r\n");

                    // The clip part is added only while a recording name is set. As with images,
                    // the text fields are written only inside this branch.
                    if (viewRecordingName != null) {
                        File videoFile = new File(viewRecordingDir + viewRecordingName);

                        sb.append("--").append("*****").append("\r\n");
                        sb.append("Content-Disposition: form-data; name=\"recording\"; filename=\"").append(viewRecordingName).append("\"").append("\r\n");
                        sb.append("Content-Type: application/octet-stream").append("\r\n\r\n");
                        Log.e("voicebtn", "Writedatasb : " + "\n" + sb.toString());

                        wr.write(sb.toString().getBytes(StandardCharsets.UTF_8));

                        FileInputStream fis = new FileInputStream(videoFile);
                        // The clip is copied in chunks of at most 10 MiB until read returns 0 or
                        // -1. The file is closed after the loop.
                        int maxBufferSize = 10 * 1024 * 1024;
                        int bufferSize = Math.min(fis.available(), maxBufferSize);
                        byte[] buffer = new byte[bufferSize];

                        int bread = fis.read(buffer, 0, bufferSize);

                        while (bread > 0) {
                            wr.write(buffer, 0, bufferSize);
                            bufferSize = Math.min(fis.available(), maxBufferSize);
                            bread = fis.read(buffer, 0, bufferSize);
                        }
                        fis.close();
                    }

                    wr.write(("\r\n--" + "*****" + "--\r\n").getBytes(StandardCharsets.UTF_8));


                    int responseCode = connection.getResponseCode();
                    String responseMessage = connection.getResponseMessage();
                    Log.i("voicebtn", String.valueOf(responseCode));
                    Log.i("voicebtn", responseMessage);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        responseOutput.append(line);
                        responseOutput.append("\n");
                    }
                    String responseString = responseOutput.toString();

                    Log.i("voicebtn", responseString);

                    reader.close();
                    wr.flush();
                    wr.close();
                    connection.disconnect();

                    parentId = 0;
                    // Clears the recording name and directory on the UI thread. This happens only
                    // after success, so a failed upload keeps them.
                    resetUiAfterUpload();
                    loadComments(true);
                } catch (Exception e) {
                    Log.e("voicebtn", "upload failed :" + e.toString());
                    ToastHelper.show(getApplicationContext(),"發生未知錯誤");
                    e.printStackTrace();
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
                }
            }
        });

        theRecordThread.start();

        commentEdittext.setText("");
        replyMess.setVisibility(View.GONE);
    }

    /**
     * Sends a like or dislike as a GET with member_id, type and item_id in the query. The first
     * response line is parsed as JSON carrying result, like and dislike.
     */
    public final void sendLike(final String type, final int item_id, final long customer_id) {
        final Handler handler = new Handler();
        Thread theThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // type must be "like" or "dislike", matching the two click cases. Example:
                    // customer 12 disliking report 7 sends member_id=12&type=dislike&item_id=7.
                    URL url = new URL("https://reports.example/index.php?file=api_like&member_id=" + customer_id + "&type=" + type + "&item_id=" + item_id);
                    final String result, like, dislike;

                    Log.i("Casey_likeapi", url.toString());

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);

                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    // Objects.toString turns an empty body into "". The JSONObject constructor
                    // then throws JSONException, which the catch below prints.
                    final JSONObject dataObj = new JSONObject(Objects.toString(br.readLine(), ""));
                    result = dataObj.getString("result");
                    like = dataObj.getString("like");
                    dislike = dataObj.getString("dislike");
                    Log.i("Casey_likeapi", "result : " + result
                            + ", like : " + like + ", dislike : " + dislike
                            + ", reportid : " + item_id);

                    // Only "success" updates the counters, and it does so on the UI thread. Any
                    // other result shows a network-error toast and leaves the labels as they were.
                    if (result.equals("success")) {
                        final String likeCount = like;
                        final String dislikeCount = dislike;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                likeCountText.setText(likeCount);
                                dislikeCountText.setText(dislikeCount);
                            }
                        });
                    } else
                        ToastHelper.show(_ViewReportActivity.this,"網絡異常");

                    br.close();
                    urlConnection.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        theThread.start();
    }

    /**
     * Handles "Comment" broadcasts, choosing the action from the "Action" extra. Any exception,
     * including a missing extra, is caught and logged, so a bad broadcast never reaches the
     * activity.
     */
    public void registerCommentReceiver() {
        commentReceiver = new BroadcastReceiver() {
            @SuppressLint("WrongConstant")
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Bundle myBundle = intent.getExtras();
                    String action = intent.getAction();
                    if (action.equals("Comment")) {
                        // A switch on a null String throws NullPointerException, so a broadcast
                        // without "Action" ends in the catch below.
                        switch (myBundle.getString("Action")) {
                            // Turns the next post into a reply: parentId takes the comment id, and
                            // the banner shows the replied-to user.
                            case "Cm_Reply":
                                Log.e("cm_test", "BroadcastReceiver - Cm_Reply");
                                final int cmID;
                                final String theReplyTo;
                                cmID = myBundle.getInt("id");
                                theReplyTo = myBundle.getString("user");
                                Log.e("cm_test", "BroadcastReceiver - Cm_id : " + cmID);
                                // These lookups return the same views that onCreate already
                                // stored, because the ids are unchanged.
                                commentEdittext = findViewById(R.id.parent_cm_edt);
                                replyMess = findViewById(R.id.cm_reply_mess);
                                theReplyToText = findViewById(R.id.cm_replyTo);
                                theReplyCancel = findViewById(R.id.cm_replycancel);
                                commentEdittext.setHint("撰寫回覆. . .");
                                replyMess.setVisibility(View.VISIBLE);
                                theReplyToText.setText("正在回應" + theReplyTo);
                                parentId = cmID;

                                // Cancel returns to a top-level comment by hiding the banner,
                                // restoring the hint and zeroing parentId.
                                theReplyCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        replyMess.setVisibility(View.GONE);
                                        commentEdittext.setHint("發表留言 . . .");
                                        parentId = 0;
                                    }
                                });

                                break;
                            // Downloads the first image URL off the UI thread, saves it to
                            // MediaStore and opens the full-image screen with the new URI string.
                            // imgpath2 is only logged.
                            case "Cm_imgsel":
                                Log.e("cm_test", "BroadcastReceiver - Cm_imgsel");
                                String imgPath, imgPath2;
                                imgPath = myBundle.getString("imgpath");
                                imgPath2 = myBundle.getString("imgpath2");
                                Log.e("cm_test", "BroadcastReceiver - imgpath : " + imgPath + " imgpath2 : " + imgPath2);
                                // Network access must stay off the main thread, so the download
                                // and insert run here. If the insert yields no URI, no viewer is
                                // opened.
                                Thread theThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap photoBitmap = null;
                                        Uri photoFile = null;
                                        try {
                                            InputStream urlFile = new URL(imgPath).openConnection().getInputStream();
                                            photoBitmap = BitmapFactory.decodeStream(urlFile);
                                            photoFile = insertBitmapToMediaStore(photoBitmap);
                                            if (photoFile != null) {
                                                Intent intent = new Intent(getApplicationContext(), _ViewReportFullImageActivity.class);
                                                intent.putExtra("bitmap", photoFile.toString());
                                                intent.putExtra("activity", "report");
                                                startActivity(intent);
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                theThread.start();
                                break;
                            // Plays or stops the given clip through togglePlayback. Because
                            // isPlaying is shared, this also stops a report clip that is already
                            // playing.
                            case "Cm_mp3sel":
                                imgList.clear();
                                Log.e("cm_test", "BroadcastReceiver - Cm_mp3sel");
                                final String mp3FilePath = myBundle.getString("mp3path");
                                togglePlayback(mp3FilePath);
                                Log.e("cm_test", "BroadcastReceiver - imgpath : " + mp3FilePath);

                                break;
                            case "Cm_mp3failed":
                                Log.e("cm_test", "BroadcastReceiver - Cm_mp3failed");
                                if(myBundle.getString("status").equals("full"))
                                    ToastHelper.show(getApplicationContext(), "請先等待廣播結束");

                                break;

                            case "hidekeyboard":
                                Log.e("cm_test", "BroadcastReceiver - hidekeyboard");
                                hideKeyboard(_ViewReportActivity.this);
                                break;

                            // The "id" here is a comment id, passed as text to reportComment,
                            // which posts it as rt_comment_id.
                            case "Cm_Report":
                                int rtCommentId = 0;
                                rtCommentId = myBundle.getInt("id");
                                Log.e("cm_test", "BroadcastReceiver - Report Comment : rtreportid : " + rtCommentId);
                                reportComment(String.valueOf(rtCommentId));
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception error) {
                    Log.i("cm_test", "Broadcast receiver ERROR : " + error.toString());
                }
            }
        };
        IntentFilter filter = new IntentFilter("Comment");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commentReceiver, filter);
        }
    }

    /**
     * Fetches the whole comment list for reportId, builds Comment rows with decoded images off the
     * UI thread, and swaps them into the adapter's list on the UI thread. jumpLatest scrolls to
     * the last row.
     */
    @SuppressLint("LongLogTag")
    public final void loadComments(final Boolean jumpLatest) {

        Thread th = new Thread(new Runnable() {
            public void run() {
                // Rows are built apart and handed to the adapter's list on the main thread, so the
                // list never changes between a ListView layout pass and notifyDataSetChanged.
                final ArrayList<Comment> loaded = new ArrayList<>();

                // Uses the Apache client with the URL passed through HttpClient2.resolve. The
                // status is checked only after the body has been parsed.
                HttpClient client = new DefaultHttpClient();
                String getURL = "https://reports.example/index.php?file=api_comment_list&rt_report_id=" + reportId;
                Log.e("cmget", getURL);
                HttpGet get = new HttpGet(HttpClient2.resolve(getURL));
                HttpResponse responseGet = null;
                try {
                    responseGet = client.execute(get);
                    InputStream inputStream = responseGet.getEntity().getContent();
                    String responseString;
                    if (inputStream != null) {
                        responseString = readStreamToString(inputStream);

                    } else {
                        // A response without content yields this placeholder. It is not JSON, so
                        // the parse below throws and the catch dismisses the dialog.
                        responseString = "Did not work!";
                    }
                    // Expects an object with a "data" array. Its length also drives the comment
                    // count label.
                    final JSONArray jsonArray = new JSONObject(responseString).getJSONArray("data");

                    Log.e("cmget", "Org Comments size : " + comment.size());
                    Log.e("cmget", "New Comment size : " + jsonArray.length());

                    // loaded is always new and empty here, so every entry is rebuilt from index 0
                    // on each poll, not just the new ones.
                    if (loaded.size() < jsonArray.length()) {
                        for (int i = loaded.size(); i < jsonArray.length(); i++) {
                            int commentId = jsonArray.getJSONObject(i).getInt("rt_comment_id");
                            String comments = jsonArray.getJSONObject(i).getString("comment");
                            int memberId = jsonArray.getJSONObject(i).getInt("member_id");
                            int rt_report_id = jsonArray.getJSONObject(i).getInt("rt_report_id");
                            int parent_id = jsonArray.getJSONObject(i).getInt("parent_id");
                            int cmStatus = jsonArray.getJSONObject(i).getInt("status");
                            String cm_date = jsonArray.getJSONObject(i).getString("date_added");
                            String userName = jsonArray.getJSONObject(i).getString("userName");
                            String commentmp3 = jsonArray.getJSONObject(i).getString("mp3");
                            String mp3_sec = jsonArray.getJSONObject(i).getString("mp3_sec");
                            String cmImgUrl = null;
                            String cmImgUrl2 = null;
                            // "images" is either the string "null" or an array. Only its first two
                            // URLs are kept, and the second is left null for a single image.
                            if (!jsonArray.getJSONObject(i).getString("images").equals("null")) {
                                JSONArray imageURLsArray = jsonArray.getJSONObject(i).getJSONArray("images");
                                cmImgUrl = imageURLsArray.getString(0);
                                if (imageURLsArray.length()>1)
                                    cmImgUrl2 = imageURLsArray.getString(1);
                            }

                            // Comments without a clip get "0" seconds.
                            if (commentmp3.equals("null") || mp3_sec == null) {
                                mp3_sec = "0";
                            } else
                                Log.e("StringUtilerr", "cmid : " + commentId + ", Duration : " + mp3_sec);

                            Log.e("cmget", " cmid : " + commentId + " cm : " + comments + " rid : " + rt_report_id + " pid : " + parent_id + " date : " + cm_date + " username : " + userName);
                            Log.e("cmget", "imgBitmap1 : " + downloadBitmap(cmImgUrl) + " imgBitmap2 : " + downloadBitmap(cmImgUrl2));
                            // downloadBitmap yields null for a missing or failing URL, so comments
                            // without images carry null bitmaps next to null URLs.
                            loaded.add(new Comment(commentId, userName, comments, cm_date, memberId, rt_report_id, parent_id, cmStatus, cmImgUrl, cmImgUrl2, commentmp3, downloadBitmap(cmImgUrl), downloadBitmap(cmImgUrl2), _ViewReportActivity.this.userName, mp3_sec));
                        }
                    }
                    Log.e("cmget", "UiThread - StartConfig Adapter");
                    Log.e("cmget", "comment size : " + comment.size());
                    // The swap happens on the main thread, so the ListView never sees the list
                    // change between layout and notifyDataSetChanged.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            comment.clear();
                            comment.addAll(loaded);
                            commentSizeText.setText(String.valueOf(jsonArray.length()));
                            commentList = findViewById(R.id.comment_list);
                            // The adapter is created on the first load and only notified
                            // afterwards, keeping one adapter bound to the same comment list.
                            if (commentAdapter == null) {
                                Log.e("cmget", "Set Comment Adapter");
                                commentAdapter = new CommentAdapter(_ViewReportActivity.this, comment);
                                commentList.setAdapter(commentAdapter);
                            } else {
                                Log.e("cmget", "Updated Comment Adapter");
                                commentAdapter.notifyDataSetChanged();
                            }
                            if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
                            // Selects the last row after an own post. Example: 5 comments select
                            // position 4.
                            if (jumpLatest)
                                commentList.setSelection(commentAdapter.getCount() - 1);
                        }
                    });
                } catch (IOException | JSONException e) {
                    Log.e("cmget", "[Places API] Could not get HTML : " + e.getMessage());
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
                }
                // A non-200 response is logged and the dialog dismissed. responseGet stays null if
                // execute itself threw.
                if (responseGet != null && responseGet.getStatusLine().getStatusCode() != 200) {
                    Log.i("cmget", "Failed to get server response");
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
                }
            }
        });
        th.start();

    }

    /**
     * Returns the decoded bitmap, or null for any exception, which covers a null url. decodeStream
     * can also return null for data it cannot decode.
     */
    public final Bitmap downloadBitmap(String url) {
        try {
            InputStream fileUrl = new URL(url).openStream();
            return BitmapFactory.decodeStream(fileUrl);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Joins lines with no separator, which is harmless for JSON. Example: "{\"data\":" and "[]}"
     * become "{\"data\":[]}".
     */
    public final String readStreamToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String theResult = "";
        while ((line = reader.readLine()) != null)
            theResult += line;
        inputStream.close();
        return theResult;
    }

    /**
     * Saves the bitmap as a new MediaStore image titled "IMG_" plus the current time. Any failure
     * returns null, which the caller checks before opening the viewer.
     */
    public final Uri insertBitmapToMediaStore(Bitmap bmp) {
        Uri bitmapUri = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            bitmapUri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bmp, "IMG_" + java.util.Calendar.getInstance().getTime(), null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmapUri;
    }

    /**
     * Downloads the report's own image on a worker thread into the bitmap field. It is shown on
     * the UI thread only if decoding produced a bitmap; failures are only logged.
     */
    public final void loadCommentImage(final String url) {

        Thread theThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream fileUrl = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(fileUrl);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (bitmap != null) reportImage.setImageBitmap(bitmap);
                        }
                    });
                } catch (MalformedURLException e) {
                    Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                    e.printStackTrace();
                }
            }
        });
        theThread.start();
    }

    /**
     * The parameter reportId shadows the field of the same name, so rt_comment_id receives the
     * comment id given by the Cm_Report broadcast.
     */
    public final void reportComment(final String reportId) {
        memberId = String.valueOf(customer.getId());
        new Thread(new Runnable() {
            public void run() {
                try {
                    String query = "";
                    Map<String, String> params = new HashMap<>();
                    // Encoded the same way as sendComment: UTF-8 URL-encoded pairs joined by "&",
                    // in HashMap order.
                    params.put("rt_comment_id", String.valueOf(reportId));
                    params.put("member_id", String.valueOf(memberId));

                    boolean first = true;
                    StringBuilder sb = new StringBuilder();
                    for (String key : params.keySet()) {

                        try {
                            if (first) {
                                first = false;
                            } else {
                                sb.append("&");
                            }
                            sb.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Flags the comment with a POST whose response is only logged. No toast
                    // confirms the result.
                    URL url = new URL("https://reports.example/index.php?file=api_against");
                    Log.i("Casey_sendCm", url.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);

                    query = sb.toString();
                    Log.i("Casey_sendCm", sb.toString());
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(query);
                    wr.flush();
                    wr.close();

                    int responseCode = urlConnection.getResponseCode();
                    String responseMessage = urlConnection.getResponseMessage();
                    String responseString = "";

                    Log.i("Casey_sendCm", String.valueOf(responseCode));
                    Log.i("Casey_sendCm", responseMessage);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    StringBuilder responseOutput = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        responseOutput.append(line);
                        responseOutput.append("\n");
                    }
                    responseString = responseOutput.toString();

                    Log.i("Casey_sendCm", responseString);

                    urlConnection.disconnect();
                    // Dismisses whatever dialog is current, on success and on failure alike.
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();

                } catch (MalformedURLException e) {
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
                    e.printStackTrace();
                } catch (IOException e) {
                    if (theProgressDialog.isShowing()) theProgressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Static so it works for any Activity. hideSoftInputFromWindow needs a window token, hence the
     * fallback view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Plays the clip, or stops the one playing, once no broadcast is playing. */
    public final void togglePlayback(String mp3FilePath) {
        if(FloatingButtonService.getMediaService().isEnable(2)) {
            // One isPlaying flag covers every clip. Example: while clip A plays, tapping clip B
            // stops A and does not start B, so B needs a second tap.
            if (!isPlaying) {
                startPlayback(mp3FilePath);
            } else {
                stopPlayback();
            }
        }else  ToastHelper.show(getApplicationContext(), "請先等待廣播結束");
    }

    /**
     * Plays a local or remote path with a fresh MediaPlayer, but only after audio focus is
     * granted. Without focus nothing happens and isPlaying stays false.
     */
    public final void startPlayback(String mp3FilePath) {
        if(FloatingButtonService.getMediaService().requestAbsFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            isPlaying = true;
            viewPlayer = new MediaPlayer();
            // Completion releases the player and focus and clears isPlaying, so the next toggle
            // starts again.
            viewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlayback();
                    Log.e("voicebtn", "finish playing");
                }
            });
            // prepare is synchronous and may block while a remote source loads. On IOException the
            // player stays allocated with isPlaying true, and the next toggle releases it.
            try {
                viewPlayer.setDataSource(mp3FilePath);
                //prepaing the mediaPlayer to play the provided audio file
                viewPlayer.prepare();
                //staring the playback
                viewPlayer.start();
            } catch (IOException e) {
                Log.e("voicebtn", "Report Record prepare() failed");
            }
        }
    }

    /**
     * Requires a non-null viewPlayer, which is why onDestroy checks it first. Focus is released
     * before the player.
     */
    public void stopPlayback() {
        FloatingButtonService.getMediaService().releaseFocus();
        isPlaying = false;
        viewPlayer.release();
        viewPlayer = null;
    }

    /**
     * Tints the voice button and records AAC audio in an MPEG-4 file under the app's
     * report_recording directory, named from the local time.
     */
    public void startRecording() {
        voiceButton.getBackground().setColorFilter(Color.rgb(105, 245, 109), PorterDuff.Mode.MULTIPLY);
        viewRecording = true;
        //creating the recording directory path and a time-based MP4 file name
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        viewRecordingDir = Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName() + "/" + "report_recording" + "/";
        // Time months run from 0, hence the +1, and the parts are not zero-padded. Example:
        // 14:05:09 gives "..._14_5_9_reportcomment.mp4".
        viewRecordingName = today.year + "_" + (today.month + 1) + "_" + today.monthDay + "_" + today.hour + "_" + today.minute + "_" + today.second + "_" + "reportcomment.mp4";
        String recordingPath = viewRecordingDir + viewRecordingName;

        Log.e("voicebtn", "Record File Path" + viewRecordingDir + viewRecordingName);
        viewRecorder = new MediaRecorder();
        viewRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        viewRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        viewRecorder.setOutputFile(recordingPath);
        // The encoder is set after the output format, as MediaRecorder requires. A prepare failure
        // releases the recorder and leaves it null.
        viewRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            viewRecorder.prepare();
        } catch (IOException e) {
            Log.e("voicebtn", "Report Record prepare() failed : " + e.toString());
            viewRecorder.release();
            viewRecorder = null;
            return;
        }
        viewRecorder.start();
    }

    /**
     * Clears viewRecording and releases the recorder if one started. stop must come before
     * release.
     */
    public void stopRecording() {
        voiceButton.getBackground().setColorFilter(Color.rgb(105, 245, 109), PorterDuff.Mode.MULTIPLY);
        viewRecording = false;
        if (viewRecorder == null) return; // prepare failed: nothing was recorded
        viewRecorder.stop();
        viewRecorder.release();
        viewRecorder = null;
    }

    /**
     * Called from the upload thread, so the view and field changes are posted to the UI thread.
     * The next uploadVoice without a new recording then sends no file.
     */
    public void resetUiAfterUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // MULTIPLY with white leaves every pixel unchanged, which clears the recording
                // tint.
                voiceButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                viewRecording = false;
                viewRecordingName = null;
                viewRecordingDir = null;
            }
        });
    }

    /**
     * One Timer per recording. It is cancelled by its own task once recording ends, at the 60 s
     * limit, or in onDestroy.
     */
    public Timer timer;
    public int elapsedSeconds = 0;

    /**
     * Ticks once a second on the Timer thread, starting 100 ms after the call, and formats the
     * count on the UI thread. Examples: 5 shows "0:05", 42 shows "0:42", and 60 stops recording
     * and shows "1:00".
     */
    public final int startTimer() {
        // Set the initial elapsed time to 0
        elapsedSeconds = 0;
        // Create a new instance of Timer
        timer = new Timer();

        // Create a new TimerTask that will run at every second
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Increment the elapsed time
                elapsedSeconds++;

                // Run the UI update on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String timeString;
                        // Convert the elapsed time to a string in the "0:01" format
                        if (elapsedSeconds < 10) timeString = "0:0" + elapsedSeconds;
                        else if (elapsedSeconds >= 60) {
                            // recording limit reached: stop recording
                            if (elapsedSeconds >= 60) {
                                // Clearing voicePress first makes the following toggleRecording
                                // stop and upload instead of starting again.
                                voicePress = false;
                                timer.cancel();
                                timer = null;
                                toggleRecording();
                                ToastHelper.show(getApplicationContext(), "已超過錄音時間上限");
                                timeString = "1:00";
                            } else timeString = "0:00";
                        } else timeString = "0:" + elapsedSeconds;
                        // Update the UI with the elapsed time
                        recordCountText.setText(String.valueOf(timeString));
                    }
                });
                // Checked on the Timer thread after each tick is posted, so the timer stops within
                // one second of recording ending.
                if (!isRecording) {
                    timer.cancel();
                    timer = null;
                }
            }
        };

        // Schedule the timer task to run every 1000 milliseconds, starting after a 100 millisecond delay
        timer.schedule(task, 100, 1000);
        // Returns the freshly reset count, which is always 0. The live value is read later from
        // elapsedSeconds.
        return elapsedSeconds;
    }

    /**
     * Without permissions this only asks for them again. With them, voicePress chooses between
     * start and stop.
     */
    public final void toggleRecording() {
        if (request) {
            // Start: recording and the timer begin at once, while the text box and image button
            // fade out over 500 ms and the counter fades in.
            if (voicePress) {
                startRecording();
                isRecording = true;
                commentEdittext.animate().alpha(0.0f).setDuration(500).start();
                imgSelButton.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        commentEdittext.setVisibility(View.INVISIBLE);
                        imgSelButton.setVisibility(View.INVISIBLE);
                        recordCountText.setVisibility(View.VISIBLE);
                        recordCountText.setAlpha(0.0f);
                        recordCountText.animate().alpha(1.0f).setDuration(500).start();
                    }
                }).start();
                startTimer();
            } else {
                // Stop: the inputs fade back in, and the counter is hidden at once.
                stopRecording();
                isRecording = false;
                commentEdittext.setVisibility(View.VISIBLE);
                commentEdittext.setAlpha(0.0f);
                imgSelButton.setVisibility(View.VISIBLE);
                imgSelButton.setAlpha(0.0f);
                commentEdittext.animate().alpha(1.0f).setDuration(500).start();
                imgSelButton.animate().alpha(1.0f).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The upload waits for the 500 ms fade to finish and sends the counter as
                        // the clip length. Example: released after 7 ticks, "7" is sent as
                        // mp3_sec.
                        sendVoiceComment(String.valueOf(elapsedSeconds));
                    }
                }).start();
                recordCountText.animate().alpha(0.0f).setDuration(0).start();
                recordCountText.setText("");
                recordCountText.setVisibility(View.GONE);
            }
        } else
            requestPermissions();
    }

    /**
     * Shows the dialog before the upload thread starts. A null length is sent as "0".
     */
    public final void sendVoiceComment(String elapsedS) {
        showProgressDialog(this);
        uploadVoice(elapsedS == null ? "0" : elapsedS);
    }

    /**
     * Leaves the recording directory empty and present. Deletion only happens when the path is a
     * directory, and mkdirs runs only if nothing exists there.
     */
    public final void prepareRecordingDir() {
        //CHecking the directory, In case of existing directory, deleting all the file(s)
        // if no directory, creating
        File directory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +
                getApplicationContext().getPackageName() + "/" + "report_recording");
        boolean isDirectoryCreated = directory.isDirectory();
        if (isDirectoryCreated) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Offers gallery (request 333), camera (request 334) or back. onActivityResult dispatches on
     * those request codes.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void showImagePicker() {
        final CharSequence[] items = {"選擇相片", "相機拍照", "返回"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("新增相片");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("選擇相片")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 333);
                } else if (items[item].equals("相機拍照")) {
                    // An empty MediaStore row is created first so its URI can serve as
                    // EXTRA_OUTPUT. The camera writes into it, and onActivityResult reads it back
                    // through imgUri.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "IMG_" + java.util.Calendar.getInstance().getTime());
                    imgUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                    startActivityForResult(intent, 334);
                } else if (items[item].equals("返回")) {
                    return;
                }
                // Both picker choices open the progress dialog here. It is dismissed by a
                // cancelled result, by the reload after upload, or by an upload failure.
                showProgressDialog(_ViewReportActivity.this);
            }
        });
        imgDialog = builder.create();
        imgDialog.show();
    }

    /**
     * Asks PermissionX for microphone, storage and camera, with explain and settings dialogs for
     * denied ones. The outcome only sets request, asynchronously.
     */
    public final void requestPermissions() {
        PermissionX.init(this)
                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .onExplainRequestReason((scope, deniedList, beforeRequest) -> scope.showRequestReasonDialog(deniedList, "請允許權限", "我已明白", "取消"))
                .onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, "你需要手動允許權限。請點擊「權限」—＞後允許權限。", "我已明白", "拒絕"))
                .request((allGranted, grantedList, deniedList) -> {
                    // Partial grants count as failure, so recording and picking stay blocked until
                    // all three are granted.
                    if (allGranted) {
                        Log.e("permissionX", "All request completed");
                        request = true;
                    } else {
                        Log.e("permissionX", "You deny permissions below : " + deniedList);
                        request = false;
                    }
                });
    }

    /**
     * Loads the signed-in customer into the customer field, which the rest of the screen relies
     * on. It returns null for id 0 or a blank name, and otherwise a Bundle of profile fields.
     */
    public final Bundle loadCustomerBundle() {
        customerProvider = new ApiClient(new ActivityContext(this));
        customer = customerProvider.getCustomer();

        // A customer with id 0 or without a name still stays in the field. Only the Bundle is
        // withheld.
        if (customer.getId() == 0 || customer.getName() == null || customer.getName().isEmpty())
            return null;

        Bundle customerBundle = new Bundle();
        // Customer Profiles
        customerBundle.putLong("user_id", customer.getId());
        customerBundle.putInt("sex", customer.getSex());
        customerBundle.putInt("vehicle_category", customer.getVehicle_category());
        customerBundle.putInt("live_area", customer.getLive_area());
        return customerBundle;
    }

    /**
     * Creates and shows a new dialog on each call. An earlier one that is still showing is no
     * longer referenced and is not dismissed by later checks.
     */
    public final void showProgressDialog(Context context) {
        theProgressDialog = new ProgressDialog(context);
        theProgressDialog.setMessage("Loading . . .");
        theProgressDialog.show();
    }

}
