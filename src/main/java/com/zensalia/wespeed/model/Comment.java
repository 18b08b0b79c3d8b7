/*
 * Holds one comment record as public mutable fields; the constructor copies all fifteen arguments
 * unchanged and checks none of them, so callers read and write the fields directly afterwards.
 */
package com.zensalia.wespeed.model;

import android.graphics.Bitmap;

public class Comment {
    public int cm_id;
    public String cm_user;
    public String cm_comment;
    public String cm_time;
    public int memberid;
    public int reportid;
    public int parentid;
    public int statusi;
    public String imgpath1;
    public String imgpath2;
    public String mp3path;
    /**
     * The decoded images sit beside their path strings, but nothing here links a bitmap to its
     * path, so the two stay consistent only if callers set them together.
     */
    public Bitmap imgBitmap1;
    public Bitmap imgBitmap2;
    public String member;
    public String duration;

    public Comment(int cm_id, String cm_user, String cm_comment, String cm_time, int memberid, int reportid, int parentid, int statusi, String imgpath1, String imgpath2, String mp3path, Bitmap imgBitmap1, Bitmap imgBitmap2, String member, String duration) {
        this.cm_id = cm_id;
        this.cm_user = cm_user;
        this.cm_comment = cm_comment;
        this.cm_time = cm_time;
        this.memberid = memberid;
        this.reportid = reportid;
        this.parentid = parentid;
        this.statusi = statusi;
        this.imgpath1 = imgpath1;
        this.imgpath2 = imgpath2;
        this.mp3path = mp3path;
        this.imgBitmap1 = imgBitmap1;
        this.imgBitmap2 = imgBitmap2;
        this.member = member;
        this.duration = duration;
    }


}
