/*
 * Shows the signed-in customer's profile screen (name, phone, member type, VIP expiry with days
 * left) and lets the user replace their avatar. onCreate binds the views, starts BitmapLoadTask
 * for any avatar URL stored under "usericon", builds the UserLevelInfo, and then calls
 * refreshUserInfo, which passes the stored expiry text to updateVipStatus. Changing the avatar
 * runs in this order: the edit button, then the permission request, then showImageSourceDialog,
 * then onActivityResult (request code 333 for the picker, 334 for the camera), which shrinks and
 * saves the image. AvatarUploadTask then calls uploadAvatar, downloads the returned URL and stores
 * it back under "usericon". The fields imageUri and sourceTag are shared by the dialog, the result
 * handler, onSaveInstanceState and onDestroy.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ImagePathResolver;
import com.cyteLin.notify.ImageUtil;
import com.cyteLin.notify.ToastHelper;
import com.permissionx.guolindev.request.ForwardScope;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.cyteLin.notify.ActivityContext;
import com.permissionx.guolindev.callback.RequestCallback;
import com.cyteLin.notify.ApiClient;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.cyteLin.notify.UserLevelInfo;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.PermissionX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class _Userinfo2Activity extends AppCompatActivity {
//<---- Variable --->

    public ImageButton upgradeButton;

    public ImageButton logoEditButton;
    public CardView userLogoCard;
    public ImageView logoImage;
    /**
     * Avatar URL read from prefs "usericon" with the text "null" as default; onCreate treats null,
     * "null" and "" alike as no avatar.
     */
    public String userIconPath=null;

    /**
     * Created in onCreate; dismissed after an upload finishes and when a picker or camera result
     * is not RESULT_OK.
     */
    public ProgressDialog progressDialog;
    public TextView dateText , phoneText, usernameText , vipInfoText , memberTypeText , expireDateRemainText , expireDateTipsText;
    public TextView updateButton , preferButton;

    /**
     * Sent as the "exif_rotate" form field; nothing in this class changes it from "0".
     */
    public String exifRotate="0";

    /**
     * Holds either the MediaStore entry the camera writes into or the picked image's URI; saved in
     * onSaveInstanceState and restored in onCreate.
     */
    public Uri imageUri;
    public AlertDialog imageSourceDialog;
    /**
     * "MAIN" until a result is handled, then "PICK_IMAGE" or "CAMERA_PHOTO"; onDestroy deletes
     * imageUri only for "CAMERA_PHOTO", so picked gallery images are left alone.
     */
    public String sourceTag ="MAIN";

    /**
     * Starts false in every new instance and is set only by the PermissionX result callback.
     */
    public boolean permissionGranted =false;

    /**
     * Must be built before refreshUserInfo runs, which reads the member type from it.
     */
    public UserLevelInfo membershipHelper;
//<--- Functions --->

    public final void refreshUserInfo(){
        // A null customer leaves the name and phone text as the layout set them; the VIP part
        // below still runs.
        Customer customer = new ApiClient(new ActivityContext(_Userinfo2Activity.this)).getCustomer();
        if(customer != null){
            usernameText.setText(customer.getName());
            phoneText.setText(customer.getTel());
        }
        // A missing key yields "", which updateVipStatus treats as non-VIP.
        String vipExpire = PrefsHelper.getString(_Userinfo2Activity.this,"vip_expire_date","");
        memberTypeText.setText(membershipHelper.getMemberType());
        updateVipStatus(vipExpire);
    }

    /**
     * Switches the VIP block between hidden and shown. For a non-empty value it parses the expiry
     * as "yyyy-MM-dd HH:mm:ss", compares it with the current time and writes a day count and a tip
     * line.
     */
    public final void updateVipStatus(String VIPexpire){



        // The literal text "null" also counts as having no VIP.
        if(VIPexpire.isEmpty() || VIPexpire.equals("") || VIPexpire.equals("null")) {

            Log.e("userinfo","non-vip");

            // GONE removes the remaining-days text, tips text and upgrade button from the layout,
            // while INVISIBLE keeps the space of the date and VIP label.
            expireDateRemainText.setVisibility(View.GONE);
            expireDateTipsText.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.GONE);
            dateText.setVisibility(View.INVISIBLE);
            vipInfoText.setVisibility(View.INVISIBLE);
        }else{
            Log.e("userinfo" ,"vip & expdate : "+VIPexpire);
            dateText.setVisibility(View.VISIBLE);
            // The raw text is shown before parsing, so a malformed value still appears here even
            // though the ParseException below leaves the day count and tips unchanged.
            dateText.setText(VIPexpire);
            try {
                String expireDate = VIPexpire;


                Calendar auckCal = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The current time is formatted and parsed back so it is truncated to whole
                // seconds, the same precision as the expiry.
                String currentTime = simpleDateFormat.format(auckCal.getTime());
                Date date = simpleDateFormat.parse(expireDate);
                Date current = simpleDateFormat.parse(currentTime);
                Log.e("userinfo","expire date : "+expireDate + ", current date : "+currentTime);

                String endmsg="";
                String VIPexpire_msg="";
                long datediff = 0;
                // Date.compareTo returns exactly -1, 0 or 1, so one of the three cases sets the
                // label.
                switch(current.compareTo(date)){
                    case 1:
                        // current > date
                        datediff = (current.getTime()-date.getTime());
                        VIPexpire_msg = "VIP已過期";
                        endmsg = "請重新續費以享用VIP服務";
                        break;
                    case 0:
                        // current == date
                        VIPexpire_msg = "VIP尚餘";;
                        endmsg = "請在過期前重新續費";
                        break;
                    case -1:
                        // current < date
                        datediff = (date.getTime()-current.getTime());
                        VIPexpire_msg = "VIP尚餘";
                        endmsg = "請在過期前重新續費";
                        break;
                    default:
                        break;
                }

                // The day count is whole days by integer division plus one. For an expiry 2.5 days
                // ahead: 216000000 / 86400000 = 2, plus 1 gives 3. For an expiry that is equal or
                // expired 10 hours ago the count is 0 + 1 = 1; expired values count days since
                // expiry.
                VIPexpire_msg=VIPexpire_msg+(datediff / (24 * 60 * 60 * 1000)+1) + "日";
                expireDateRemainText.setText(VIPexpire_msg);
                expireDateTipsText.setText(endmsg);
                Log.e("userinfo",VIPexpire_msg);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Builds a three-item dialog that starts the gallery picker or the camera; the third item only
     * closes the dialog, which setItems does on any click.
     */
    public final void showImageSourceDialog() {
        final CharSequence[] items={"選擇相片","相機拍照","返回"};

        AlertDialog.Builder builder=new AlertDialog.Builder(_Userinfo2Activity.this);
        builder.setTitle("新增相片");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //<-----pick photo------>
                if(items[which].equals("選擇相片"))
                {

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 333 is handled in onActivityResult as a picked image.
                    startActivityForResult(intent, 333);
                }
                //<-----take photo------>
                else if(items[which].equals("相機拍照"))
                {
                    // An empty MediaStore entry is created first so the camera writes its
                    // full-size picture there; the result handler reads the URI from the imageUri
                    // field, not from the returned intent.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE,"IMG_"+ Calendar.getInstance().getTime());
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
                    // Request code 334 is handled in onActivityResult as a camera photo.
                    startActivityForResult(intent,334);

                }
                else if(items[which].equals("返回"))
                {

                }
            }

        });

        imageSourceDialog=builder.create();
        imageSourceDialog.show();
    }


    /**
     * Runs uploadAvatar off the main thread, then downloads the avatar URL the server returns; it
     * yields null if the upload or the download failed.
     */
    public class AvatarUploadTask extends AsyncTask<String, String, Bitmap> {
        public Bitmap bitmap =null;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public Bitmap doInBackground(String... avatar) {

            try {
                // uploadAvatar returns null on any failure, which skips the download and leaves
                // the bitmap null.
                String result = uploadAvatar(avatar[0]);

                if(result!=null)
                {

                    URL url= new URL(result);
                    bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                    // Stored only after the connection opened without an IOException, so the next
                    // onCreate reloads this URL through BitmapLoadTask.
                    PrefsHelper.putString(_Userinfo2Activity.this,"usericon",result);
                    Log.e("getbitmap","doInBackground - Setting imgBitmap . . . - urlpath = " + avatar[0] + " bitmap : " + bitmap);
                }

            } catch (MalformedURLException e) {
                Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            }
            //return bitMap
            return bitmap;
        } // end doInBackground


        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, where dialogs and views may be touched.
            progressDialog.dismiss();
            if ( result!= null) {
                logoImage.setImageBitmap(ImageUtil.toAvatarBitmap(result,70));
            }
            // Set whether or not an image came back, so the caller sees the same code after any
            // upload attempt.
            setResult(503);
        }
    }


    /**
     * Loads the stored avatar URL at startup and shows it round; any failure leaves the image view
     * unchanged.
     */
    public class BitmapLoadTask extends AsyncTask<String, String, Bitmap> {
        public Bitmap bitmap =null;
        @Override
        public Bitmap doInBackground(String... imgURI) {

            try {
                URL url = new URL(imgURI[0]);

                bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                // If decodeStream returns null, the toString call throws, and the last catch turns
                // that into a null bitmap.
                Log.e("getbitmap","doInBackground - Setting imgBitmap . . . - urlpath = " + imgURI[0] + " bitmap : " + bitmap.toString());
            } catch (MalformedURLException e) {
                bitmap =null;
                Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                bitmap =null;
                Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                bitmap =null;
                Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            }
            //return bitMap
            return bitmap;
        } // end doInBackground


        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if ( this.bitmap!= null) {
                logoImage.setImageBitmap(ImageUtil.toAvatarBitmap(result,70));
            }
        }
    }

    /**
     * Sends one multipart/form-data POST with the member id, stage and rotation fields plus the
     * file at imagePath, and returns the "avatar" value from the JSON reply. It does network I/O,
     * so it is only called from AvatarUploadTask.doInBackground; any exception, including a null
     * customer, ends in a toast and null.
     */
    public final String uploadAvatar(String imagePath)
    {
        Customer customer = new ApiClient(new ActivityContext(_Userinfo2Activity.this)).getCustomer();
        try {
            long member_id = customer.getId();

            // Upper bound for each chunk read from the file.
            int BUFFER_SIZE_1MB = 1024 * 1024;
            Map<String, String> formValues = new HashMap<String, String>();
            formValues.put("stage", "upload_avatar");
            formValues.put("member_id", String.valueOf(member_id));
            formValues.put("exif_rotate", exifRotate);// rotate angle of imgae for exif
            // The boundary separates parts, so this byte sequence must not occur inside the form
            // values or the file.
            String BOUNDARY = "*****";
            String requestUrl = "https://avatar-service.example/index.php?file=api_avatar";
            URL url = new URL(requestUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            //設置傳送的method=POST
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            //設置字元編碼
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            //設置文件類型
            connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY);

            // Ten seconds to wait for reply data and fifteen to connect; a timeout throws and ends
            // in the catch below.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            //取得OutputStream，準備上傳二進位數據
            OutputStream outputStream = connection.getOutputStream();

            //向 StringBuilder輸入表單key-value的內容
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            // HashMap gives no fixed order, so the three fields may be sent in any order.
            Set<String> keySet = formValues.keySet();
            Iterator<String> iterator = keySet.iterator();
            while(iterator.hasNext())
            {
                String key = iterator.next();

                sb.append("Content-Disposition: form-data; name=\"");
                sb.append(key);
                sb.append("\"");
                sb.append("\r\n");
                sb.append("\r\n");
                sb.append(formValues.get(key));
                sb.append("\r\n");
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
            }
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            if(imagePath!=null)
            {
                File file = new File(imagePath);

                int bytesAvailable, bufferSize;
                int bytesRead = 0;

                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
                // The filename sent is the full local path of the saved image.
                sb.append("Content-Disposition: form-data; name=\"image\"; " +
                        "filename=\"").append(imagePath).append("\"").append("\r\n");
                sb.append("Content-Type: image/*\r\n\r\n");
                Log.i("sendImg" ,"Writedatasb : \n" + sb.toString());
                // All text built so far, form fields plus the image part header, goes out in one
                // UTF-8 write before the raw file bytes.
                outputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                FileInputStream fileInputStream = new FileInputStream(file);
                //取得檔案的長度
                bytesAvailable = fileInputStream.available();
                //設定緩存空間大小
                bufferSize = Math.min(bytesAvailable, BUFFER_SIZE_1MB);
                byte[] buffer = new byte[bufferSize];
                //讀取第一段資料
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                //逐段將檔案寫入outputStream
                while(bytesRead > 0)
                {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, BUFFER_SIZE_1MB);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                fileInputStream.close();
            }

            //寫入結束字串
            String endString = "\r\n--" + BOUNDARY + "--\r\n";
            outputStream.write(endString.getBytes(StandardCharsets.UTF_8));
            // Reading the response code sends the request and waits for the reply.
            int response_code = connection.getResponseCode();

            Log.i("sendImg" , String.valueOf(response_code));
            Log.i("sendImg" , connection.getResponseMessage());
            // For an error status getInputStream throws an IOException, which the catch below
            // turns into null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            Log.e("sendImg" , "repsone : " + reader);
            // Only the first line of the reply is parsed, and it must be a JSON object with both
            // "result" and "avatar", or a JSONException sends this to the catch.
            JSONObject Jobject = new JSONObject(reader.readLine());
            String result = Jobject.getString("result");
            String img = Jobject.getString("avatar");

            Log.i("sendImg", "result : " + result + "\nimg : " + img);
            reader.close();
            outputStream.flush();
            outputStream.close();
            //回應結束，關閉連線
            connection.disconnect();
            return img;
        }

        catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show(_Userinfo2Activity.this,"網絡異常");
            return null;

        }

    }

//<--- Overrides --->

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and requestCode are both needed below: non-OK results only close the progress
        // dialog, while 333 and 334 pick the image source.
        Log.i("Set User Location" , "onActivityResultrequestCode" + requestCode + "\n resultCode=" + resultCode);
        if(resultCode==RESULT_OK)
        {
            if(requestCode==333) {
                try {
                    // Picker results carry the image URI in the returned intent, unlike camera
                    // results.
                    imageUri=data.getData();
                    sourceTag = "PICK_IMAGE";
                    // The resolved file path is where saveImage writes the compressed copy.
                    String imgpath = ImagePathResolver.getPath(this.getApplicationContext(),imageUri);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);// image scaling resizing
                    // Shrinks the bitmap with 1200 by 1200 as the target before compressing, which
                    // keeps the upload small.
                    Bitmap ibmap = ImageUtil.scale(bitmap, 1200.0, 1200.0);
                    // Dropping each reference as soon as the next stage exists lets the large
                    // bitmaps be collected before the upload starts.
                    bitmap=null;
                    byte[] b = ImageUtil.compress(ibmap);
                    ibmap=null;
                    String imagePath = ImageUtil.saveImage(b, imgpath);//save changes to image(new file)
                    b=null;
                    Log.e("ImageUtil", "imgui : " + imageUri + ", imagepath : " + imagePath);
                    // The saved copy's path, not the original image, is uploaded.
                    new AvatarUploadTask().execute(imagePath);


                } catch (IOException e) {
                    ToastHelper.show(this.getApplicationContext(),"發生錯誤");
                    e.printStackTrace();
                }
            }


            if(requestCode==334) {
                try {
                    // Uses the imageUri field set when the camera was launched, or restored in
                    // onCreate after a recreation.
                    String imgpath  = ImagePathResolver.getPath(getApplicationContext(),imageUri);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),imageUri);
                    // Camera photos are turned upright from their EXIF rotation before scaling;
                    // picked images skip this step.
                    bitmap = ImageUtil.rotate(bitmap,ImageUtil.getExifRotation(imgpath));
                    Bitmap ibmap = ImageUtil.scale(bitmap ,1200.0,1200.0);// image scaling resizing
                    bitmap = null;
                    byte[] b = ImageUtil.compress(ibmap);
                    ibmap=null;
                    String imagePath = ImageUtil.saveImage(b ,imgpath);//save changes to image(new file)
                    b=null;
                    Log.e("ImageUtil" ,"imgui : "+imageUri+", imagepath : " + imagePath);
                    new AvatarUploadTask().execute(imagePath);

                    // Set only after the upload has started, so if an IOException comes first the
                    // tag keeps its old value and onDestroy keeps the entry.
                    sourceTag = "CAMERA_PHOTO";

                } catch (IOException e) {
                    ToastHelper.show(this.getApplicationContext(),"發生錯誤");
                    e.printStackTrace();
                }
            }

        }else{
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_userinfo2);
        // The camera's MediaStore entry, kept across a recreation while the camera app was open.
        if(savedInstanceState != null) imageUri = savedInstanceState.getParcelable("imageUri");

        // Only ever dismissed in this class, after an upload or a cancelled result.
        progressDialog = new ProgressDialog(this);

        //<header>

        usernameText = (TextView) findViewById(R.id.activity_userinfo2_text2_username);
        phoneText = (TextView) findViewById(R.id.activity_userinfo2_text2_phone);
        vipInfoText = (TextView)findViewById(R.id.activity_userinfo2_text4);
        dateText = (TextView)findViewById(R.id.activity_userinfo2_text4_date);
        memberTypeText = (TextView) findViewById(R.id.activity_userinfo2_text3_membertype);
        expireDateRemainText = (TextView)findViewById(R.id.activity_userinfo2_expiredateremain);
        expireDateTipsText = (TextView)findViewById(R.id.activity_userinfo2_expiredatetips);
        upgradeButton = (ImageButton)findViewById(R.id.activity_userinfo2_upgradebtn);

        //</header>

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent vipMessage = new Intent(_Userinfo2Activity.this, VipMessageActivity.class);
                startActivity(vipMessage);
            }
        });
        userLogoCard = (CardView)findViewById(R.id.activity_userinfo2_userlogo);
        // The click listener does nothing, so taps on the card are handled and end there.
        userLogoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        logoEditButton = (ImageButton)findViewById(R.id.activity_home_logo_edtbtn);
        logoEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only asks for permissions; the source dialog opens on a later tap
                // once every permission has been granted in this instance.
                if (permissionGranted) {
                    showImageSourceDialog();
                } else {
                    requestStoragePermissions();
                }
            }
        });

        logoImage = (ImageView)findViewById(R.id.activity_home_logo);





        userIconPath = PrefsHelper.getString(this,"usericon","null");
        Log.e("logo_debug","userlogopath : "+userIconPath);
        // Covers null, the "null" default and an empty value, all of which fall back to the
        // default drawable.
        if(userIconPath!=null&&!userIconPath.equals("null")&&!userIconPath.equals(""))
            new BitmapLoadTask().execute(userIconPath);
        else
            logoImage.setBackgroundResource(R.drawable.user_default);

        try
        {
            // A JSONException from this constructor is rethrown unchecked, which ends onCreate
            // with a crash.
            membershipHelper=new UserLevelInfo(this);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }


        // Must come after the header views and membershipHelper are set, since it writes to all of
        // them.
        refreshUserInfo();


        //<Bottom connections>

        updateButton = (TextView) findViewById(R.id.activity_userinfo2_detail_updateBtn);
        updateButton.setClickable(true);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits made there show here only after this activity is created again, because
                // refreshUserInfo runs only in onCreate.
                Intent updateMessage = new Intent(_Userinfo2Activity.this , UpdateCustomerActivity.class);
                startActivity(updateMessage);

            }
        });

        preferButton = (TextView) findViewById(R.id.activity_userinfo2_detail_preferBtn);
        preferButton.setClickable(true);
        preferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent preferredMessage = new Intent(_Userinfo2Activity.this , _Userinfo1Activity.class);
                startActivity(preferredMessage);
            }
        });


        //</Bottom connections>

        //<Back>

        ImageButton backBtn = (ImageButton) findViewById(R.id.activity_userinfo2_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //</Back>


        }

    /**
     * Dismissing shown dialogs keeps the destroyed activity from leaking their windows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(imageSourceDialog != null && imageSourceDialog.isShowing()) {
            imageSourceDialog.dismiss();
        }

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only the instance that handled a camera result deletes its entry, because a recreated
        // instance starts again with sourceTag "MAIN".
        if(imageUri != null){
            if(sourceTag.equals("CAMERA_PHOTO"))
                ImageUtil.deleteImage(imageUri,this.getApplicationContext());
        }
    }

    /**
     * Saves the camera entry's URI so a result delivered to a recreated instance can still find
     * it, read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    /**
     * Does no refreshing, so profile text changed elsewhere is not reloaded when returning here.
     */
    @Override
    public void onResume() {
        super.onResume();



    }


    public final void requestStoragePermissions() {
        // Asks for the camera, and storage where MediaStore writes still need it (before API 29;
        // from API 33 it is never granted). permissionGranted becomes true only when all are
        // granted; any refusal sets it back to false.
        PermissionX.init(_Userinfo2Activity.this)
                .permissions(Build.VERSION.SDK_INT < 29
                        ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}
                        : new String[]{Manifest.permission.CAMERA})
                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> list, boolean b) {
                        // Shown when PermissionX finds a reason dialog is needed; confirming asks
                        // again for the listed permissions.
                        scope.showRequestReasonDialog(list, "請允許權限", "我已明白","取消");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> list) {
                        // Shown for permissions refused permanently; the positive button leads to
                        // the app's settings page, where they can be granted by hand.
                        scope.showForwardToSettingsDialog(list, "你需要手動允許權限。請點擊「權限」—＞後允許權限。", "我已明白", "拒絕");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        // The source dialog is not opened from here, so after granting the user
                        // taps the edit button again.
                        if (allGranted) {

                            Log.e("permissionX","All request completed");
                            permissionGranted = true;
                        } else {
                            Log.e("permissionX","You deny permissions below : " + deniedList);
                            permissionGranted = false;
                        }
                    }
                });
    }


}
