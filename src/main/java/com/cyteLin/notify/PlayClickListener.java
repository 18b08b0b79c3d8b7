/*
 * Handles a tap on a comment's play button and keeps that row's views and values for the
 * countdown. It resets the adapter's shared frame and count, cancels any countdown already
 * scheduled by another row, and stores a new CountdownTask as the adapter's pending task. It then
 * asks FloatingButtonService's media service for audio focus. If focus is granted and isEnable(2)
 * holds, the countdown starts after 100 ms and a Cm_mp3sel broadcast carries the mp3 path.
 * Otherwise it sends Cm_mp3failed with status "full" and no countdown runs.
 */
package com.cyteLin.notify;

import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zensalia.wespeed.model.FloatingButtonService;

public class PlayClickListener implements View.OnClickListener {

    public final CommentAdapter adapter;
    public final String duration;
    public final TextView durationView;
    public final String userName;
    public final String memberName;
    public final ImageButton playButton;
    public final String mp3Path;

    public PlayClickListener(CommentAdapter adapter,
                      String duration,
                      TextView durationView,
                      String userName,
                      String memberName,
                      ImageButton playButton,
                      String mp3Path) {
        this.adapter = adapter;
        this.duration = duration;
        this.durationView = durationView;
        this.userName = userName;
        this.memberName = memberName;
        this.playButton = playButton;
        this.mp3Path = mp3Path;
    }

    @Override
    public void onClick(View v) {
        // duration must be whole seconds in text form, such as "12". Any other text throws
        // NumberFormatException out of onClick before anything is cancelled.
        adapter.remainingSeconds = Integer.parseInt(duration);
        adapter.animFrame = 0;

        durationView.setText(duration);

        // Removing the previous task first keeps a single countdown running across the whole list.
        if (CommentAdapter.getPendingTask(adapter) != null) {
            CommentAdapter.getHandler(adapter).removeCallbacks(CommentAdapter.getPendingTask(adapter));
        }

        adapter.animFrame = 0;
        adapter.remainingSeconds = Integer.parseInt(duration);
        durationView.setText(duration);

        // The task is stored before the focus check, so a later click or notifyDataSetChanged
        // removes it even when it was never posted.
        CommentAdapter.setPendingTask(adapter, new CountdownTask(this));

        android.content.Intent intent;
        // The && short-circuits, so isEnable(2) is only checked after focus is granted.
        if(FloatingButtonService.getMediaService().requestAbsFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && FloatingButtonService.getMediaService().isEnable(2)) {
            CommentAdapter.getHandler(adapter).postDelayed(CommentAdapter.getPendingTask(adapter), 100);
            intent = new android.content.Intent();
            intent.setAction("Comment");
            intent.putExtra("Action","Cm_mp3sel");
            intent.putExtra("mp3path",mp3Path);
        } else {
            intent = new android.content.Intent();
            intent.setAction("Comment");
            intent.putExtra("Action","Cm_mp3failed");
            intent.putExtra("status","full");
        }
        CommentAdapter.getContext(adapter).sendBroadcast(intent);

    }
}
