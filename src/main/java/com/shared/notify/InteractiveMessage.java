/*
 * Plain Gson row model shared by the post, reply and notice lists. It is Serializable so a row can
 * travel as an intent extra. Keys missing from the JSON leave their fields null, or 0 for id.
 */
package com.shared.notify;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One message-board post, one reply to a post, or one notice, as the server lists them. Passed
 * between the board screens under the extra "bundle_message_id".
 */
public class InteractiveMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private int id;
    @SerializedName("author")
    private String author;
    @SerializedName("title")
    private String title;
    /**
     * Named content here but read from the JSON key "description", the same key MessagePost sends
     * a post's text under.
     */
    @SerializedName("description")
    private String content;
    @SerializedName("time")
    private String time;
    @SerializedName("image_url")
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
