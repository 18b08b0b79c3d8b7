/*
 * Holds one coupon. Identity and display fields are final, while the like and view counts and
 * their two flags are mutable because CouponAdapter updates the same object in place from server
 * replies, and marks it viewed before its request returns.
 */
package com.common.notify;

/**
 * One entry of the coupon centre, as listed by the api_coupon reply. like/views/is_like/is_view
 * change when the member likes or opens the coupon.
 */
public class Coupon {

    /**
     * The key that replies are matched on (data[].coupon_id) and the coupon_id sent in requests.
     */
    private final int coupon_id;
    private final String image_id;
    private final String title;
    private final String details;
    /**
     * The like count shown in the row; the adapter only ever raises it, never lowers it.
     */
    private int like;
    private int views;
    /**
     * A URI string opened with ACTION_VIEW. Its button is shown only when both this and
     * action_1_label are non-empty.
     */
    private final String action_1;
    private final String action_1_label;
    private final String action_2;
    private final String action_2_label;
    private final int sort_order;
    private final String status;
    /**
     * Once true, further like taps are refused locally and no request is sent.
     */
    private boolean is_like;
    private boolean is_view;

    /**
     * Stores every argument as given, with no checks; null strings are kept as null.
     */
    public Coupon(int coupon_id, String image_id, String title, String details, int like, int views,
                  String action_1, String action_1_label, String action_2, String action_2_label,
                  int sort_order, String status, boolean is_like, boolean is_view) {
        this.coupon_id = coupon_id;
        this.image_id = image_id;
        this.title = title;
        this.details = details;
        this.like = like;
        this.views = views;
        this.action_1 = action_1;
        this.action_1_label = action_1_label;
        this.action_2 = action_2;
        this.action_2_label = action_2_label;
        this.sort_order = sort_order;
        this.status = status;
        this.is_like = is_like;
        this.is_view = is_view;
    }

    public int getCoupon_id() {
        return coupon_id;
    }

    /** The picture's URL. */
    public String getImage_id() {
        return image_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public String getAction_1() {
        return action_1;
    }

    public String getAction_1_label() {
        return action_1_label;
    }

    public String getAction_2() {
        return action_2;
    }

    public String getAction_2_label() {
        return action_2_label;
    }

    public int getSort_order() {
        return sort_order;
    }

    public String getStatus() {
        return status;
    }

    public boolean isIs_like() {
        return is_like;
    }

    public void setIs_like(boolean is_like) {
        this.is_like = is_like;
    }

    public boolean isIs_view() {
        return is_view;
    }

    public void setIs_view(boolean is_view) {
        this.is_view = is_view;
    }
}
