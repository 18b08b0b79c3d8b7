/*
 * Performs one step of the play animation, posted on the adapter's handler. It shows the next of
 * three button images (the white set for the member's own comment) and decrements the adapter's
 * shared remainingSeconds. It reposts itself a second later until the count drops below zero, then
 * restores the original duration text. The frame and count live on the adapter, and
 * PlayClickListener resets them before the first post.
 */
package com.cyteLin.notify;

import android.widget.ImageButton;

import com.zensalia.wespeed.R;

/**
 * Cycles the play button animation and counts the remaining seconds down once per second.
 */
public class CountdownTask implements Runnable {

    public final PlayClickListener listener;

    public CountdownTask(PlayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Same own-comment test as getView, so the frames match the row's white or dark styling.
        if (listener.userName.equals(listener.memberName)) {
            switch (listener.adapter.animFrame) {
                case 0:
                    listener.playButton.setBackgroundResource(R.drawable.playing2_w);
                    break;
                case 1:
                    listener.playButton.setBackgroundResource(R.drawable.playing3_w);
                    break;
                case 2:
                    listener.playButton.setBackgroundResource(R.drawable.playing1_w);
                    break;
            }
        } else {
            switch (listener.adapter.animFrame) {
                case 0:
                    listener.playButton.setBackgroundResource(R.drawable.playing2);
                    break;
                case 1:
                    listener.playButton.setBackgroundResource(R.drawable.playing3);
                    break;
                case 2:
                    listener.playButton.setBackgroundResource(R.drawable.playing1);
                    break;
            }
        }

        // Wraps the frame so the step after 2 shows frame 0 again.
        listener.adapter.animFrame += 1;
        if (listener.adapter.animFrame >= 3) listener.adapter.animFrame = 0;

        listener.adapter.remainingSeconds -= 1;
        // With duration "3", successive runs show 2, 1 and 0. The fourth run reaches -1, puts "3"
        // back and stops reposting, so the task runs remainingSeconds + 1 times in all.
        if (listener.adapter.remainingSeconds >= 0) {
            listener.durationView.setText(String.valueOf(listener.adapter.remainingSeconds));
            CommentAdapter.getHandler(listener.adapter).postDelayed(this, 1000);
        } else {
            listener.durationView.setText(listener.duration);
        }
    }
}
