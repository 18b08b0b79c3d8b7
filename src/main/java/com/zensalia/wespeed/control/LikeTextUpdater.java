/*
 * Posted by LikeRequestTask to the handler, it shows the stored like and dislike strings for the
 * task's position in the views from getSpeedText and getDistanceText.
 */
package com.zensalia.wespeed.control;

public class LikeTextUpdater implements Runnable {
    @Override
    public void run() {
        _MainActivity.getSpeedText(task.activity).setText(task.activity.reportLikes.get(task.position));
        _MainActivity.getDistanceText(task.activity).setText(task.activity.reportDislikes.get(task.position));
    }

    public final LikeRequestTask task;
    public LikeTextUpdater(final LikeRequestTask task)
    {
        this.task = task;
    }
}
