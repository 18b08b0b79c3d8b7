/*
 * Builds the list rows for comments. Each getView call inflates a new row and fills its text,
 * colours, indent, audio and image controls from the Comment at that position. Each tap sends a
 * broadcast with action "Comment" and an "Action" extra that names what happened. All rows share
 * one playback state through the adapter: pendingTask, animFrame, remainingSeconds and handler.
 * PlayClickListener resets that state and schedules a CountdownTask, and notifyDataSetChanged
 * cancels whatever task is pending. formatTimeAgo turns a "yyyy-MM-dd HH:mm:ss" timestamp into a
 * label that counts back from now.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Comment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 留言類別物件
 */

public class CommentAdapter extends BaseAdapter {

    /**
     * Rows read this list by position. It is the same list object the caller passed in, so items
     * the caller adds or removes appear once notifyDataSetChanged is called.
     */
    public List<Comment> comments;
    /**
     * Used to inflate rows and to send every broadcast, including those from PlayClickListener.
     */
    public Context context;

    public CommentAdapter(Context context, ArrayList<Comment> commentslist){
        this.context = context;
        this.comments = commentslist;
    }

    /**
     * These static accessors are the route by which PlayClickListener and CountdownTask reach the
     * adapter's shared context, task and handler.
     */
    public static Context getContext(CommentAdapter adapter) {
        return adapter.context;
    }

    public static Runnable getPendingTask(CommentAdapter adapter) {
        return adapter.pendingTask;
    }

    /**
     * Returns the task it stored, so a caller can assign and use it in one expression.
     */
    public static Runnable setPendingTask(CommentAdapter adapter, Runnable task) {
        adapter.pendingTask = task;
        return task;
    }

    public static Handler getHandler(CommentAdapter adapter) {
        return adapter.handler;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable when the list changes.
        return i;
    }

    /**
     * The single countdown step currently scheduled for the whole list. Starting playback on any
     * row replaces it, so only one row animates at a time.
     */
    public Runnable pendingTask = null;
    public boolean isBusy = false;
    /**
     * animFrame cycles through 0, 1, 2 to pick the play-button image. remainingSeconds is the
     * countdown value shown in the duration text.
     */
    public int animFrame = 0;
    public int remainingSeconds = 0;
    /**
     * Created when the adapter is constructed, so it posts to the looper of the constructing
     * thread.
     */
    public Handler handler = new Handler();

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is ignored, so every call builds a fresh row and fresh
        // listeners.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflater.inflate(R.layout._activity_viewreport_comment,null);
        try{
            // If any of these reads or the later string comparisons throw (for example on a null
            // field), the catch below logs the error and the row is returned only partly filled.
            final int cm_id = comments.get(i).cm_id;
            final int parentId = comments.get(i).parentid;
            final String cm_user = comments.get(i).cm_user;
            final String cm_time = comments.get(i).cm_time;
            final String cm_comment = comments.get(i).cm_comment;
            final String imgpath1 = comments.get(i).imgpath1;
            final String imgpath2 = comments.get(i).imgpath2;
            final String mp3path = comments.get(i).mp3path;
            final Bitmap imgBitmap1 = comments.get(i).imgBitmap1;
            final Bitmap imgBitmap2 = comments.get(i).imgBitmap2;
            final String member = comments.get(i).member;
            final String duration = comments.get(i).duration;
            final int memberid = comments.get(i).memberid;

            final LinearLayout commentlayout = (LinearLayout)mView.findViewById(R.id.commentlayout);
            final LinearLayout cm_bg = (LinearLayout)mView.findViewById(R.id.cm_bg);
            final LinearLayout cm_optionbtn = mView.findViewById(R.id.cm_optionbtn);
            final TextView cm_username = (TextView)mView.findViewById(R.id.cm_username);
            final TextView cm_com = (TextView)mView.findViewById(R.id.cm_comment);
            final TextView cm_time_ = (TextView)mView.findViewById(R.id.cm_time);
            final TextView cm_mp3lengthtxt = (TextView)mView.findViewById(R.id.cm_mp3lengthtxt);
            final ImageView cm_cmimg = (ImageView)mView.findViewById(R.id.cm_cmimg);
            final  ImageButton cm_mp3playbtn = (ImageButton)mView.findViewById(R.id.cm_mp3playbtn);
            final Button cm_report_btn = (Button)mView.findViewById(R.id.cm_report_btn);
            final Button cm_reply_btn = (Button)mView.findViewById(R.id.cm_reply_btn);
            final LinearLayout replylayout = (LinearLayout)mView.findViewById(R.id.replylayout);

            cm_username.setTextColor(Color.BLACK);
            cm_com.setTextColor(Color.BLACK);

            // A comment written by the current member gets a grey tint multiplied onto its
            // background, white text and the white play icon. CountdownTask makes the same check
            // to keep using white frames.
            if(cm_user.equals(member)){
                cm_bg.getBackground().setColorFilter(Color.rgb(117,125,132),PorterDuff.Mode.MULTIPLY);
                cm_mp3playbtn.setBackgroundResource(R.drawable.playing1_w);
                cm_username.setTextColor(Color.WHITE);
                cm_com.setTextColor(Color.WHITE);
                cm_mp3lengthtxt.setTextColor(Color.WHITE);
            }else{
                cm_username.setTextColor(Color.BLACK);
                cm_com.setTextColor(Color.BLACK);
            }
            // Replies (any nonzero parentId) are shifted 100 pixels right to show nesting.
            if(parentId != 0){
                commentlayout.setTranslationX(100);
            }

            cm_username.setText(cm_user);
            // formatTimeAgo returns null when the time is null or does not parse.
            cm_time_.setText(formatTimeAgo(cm_time));

            // The literal text "null" marks a comment with no text, so the text view is hidden
            // instead of showing the word.
            if(!cm_comment.equals("null")) {
                cm_com.setText(cm_comment);
                cm_com.setVisibility(View.VISIBLE);
                Log.i("cm_test","setCm");
            } else {
                cm_com.setVisibility(View.GONE);
            }

            // Tapping anywhere on the row asks the receiver to hide the keyboard.
            commentlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction("Comment");
                    intent.putExtra("Action","hidekeyboard");
                    context.sendBroadcast(intent);
                }
            });

            // The same "null" text marks a comment without audio. The duration string goes to
            // PlayClickListener, which parses it as a whole number of seconds.
            if(!mp3path.equals("null")){
                cm_mp3lengthtxt.setVisibility(View.VISIBLE);
                cm_mp3lengthtxt.setText(duration);
                cm_mp3playbtn.setVisibility(View.VISIBLE);
                cm_mp3playbtn.setOnClickListener( new PlayClickListener(this,duration,cm_mp3lengthtxt,cm_user,member,cm_mp3playbtn,mp3path) );

            } else {
                cm_mp3lengthtxt.setVisibility(View.GONE);
                cm_mp3playbtn.setVisibility(View.GONE);
            }

            // Either path shows the image. Only the first bitmap is shown; a tap sends both paths.
            if(!(imgpath1 == null) || !(imgpath2 == null)){
                cm_cmimg.setImageBitmap(imgBitmap1);
                cm_cmimg.setVisibility(View.VISIBLE);
                cm_cmimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction("Comment");
                        intent.putExtra("Action","Cm_imgsel");
                        intent.putExtra("imgpath",imgpath1);
                        intent.putExtra("imgpath2",imgpath2);
                        context.sendBroadcast(intent);
                    }
                });
            } else {
                cm_cmimg.setVisibility(View.GONE);
            }

            // Replying to a reply targets the top-level comment. With parentId 12 and cm_id 30 the
            // broadcast carries 12. With parentId 0 and cm_id 30 it carries 30.
            cm_reply_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction("Comment");
                    intent.putExtra("Action","Cm_Reply");
                    intent.putExtra("user",cm_user);
                    intent.putExtra("id",(parentId != 0) ? (parentId) : (cm_id) );
                    context.sendBroadcast(intent);
                }
            });
            // Reports always carry the comment's own id, unlike replies.
            cm_report_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction("Comment");
                    intent.putExtra("Action","Cm_Report");
                    intent.putExtra("id",cm_id);
                    context.sendBroadcast(intent);
                }
            });

        }catch (Exception e){
            // Errors are only logged, and the row built so far is still returned below.
            Log.e("cmget_error","error : "+e.toString());
        }

        return mView;
    }

    /**
     * Returns null for null input. For text that does not parse, it prints the stack trace and
     * also returns null. A new SimpleDateFormat is made on each call, and parsing uses the
     * device's default time zone.
     */
    public static Date parseDate(String date){
        if(date==null) return null;
        Date tmpDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            tmpDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return tmpDate;
    }

    /**
     * Picks the largest unit whose threshold the age strictly exceeds and truncates the count. For
     * example, 90000 s gives "1日前", 3700 s gives "1小時前", and 45 s gives "45秒前". Because the tests
     * use strictly greater, exactly 60 s gives "60秒前" and exactly 3600 s gives "60分鐘前". A year
     * counts as 365 days.
     */
    public static String formatTimeAgo(String time){
        String finalTime = "";
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        Date date = parseDate(time);
        if(date==null) return null;
        long cTime = date.getTime();
        // Integer division drops the milliseconds. A time in the future gives a negative value.
        long sec = (now - cTime) / 1000;
        if(sec > 365*24*60*60){
            int _y = (int)(sec / (365*24*60*60));
            finalTime = _y+"年前";
        }else if(sec > 24*60*60){
            int _y = (int)(sec / (24*60*60));
            finalTime = _y+"日前";
        }else if(sec > 60*60){
            int _y = (int)(sec / (60*60));
            finalTime = _y+"小時前";
        }else if(sec > 60){
            int _y = (int)(sec / 60);
            finalTime = _y+"分鐘前";
        }else if(sec <= 1){
            finalTime = "0秒前";
        }else{
            int _y = (int)sec;
            finalTime = _y+"秒前";
        }

        return finalTime;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cancelling the pending countdown step stops it from changing views in rows that the list
        // is about to redraw.
        super.notifyDataSetChanged();
        Log.e("voicebtn","onNotifyDatasetchanged");
        handler.removeCallbacks(pendingTask);
    }
}
