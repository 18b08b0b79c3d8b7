/*
 * Binds a caller-owned list of Coupon objects to item_coupon rows. Server replies update those
 * objects directly, and the row is refreshed at the object's current index. A member counts as
 * logged in only with a non-null customer and a non-zero id; without that, rows still show but no
 * view is recorded and likes are refused. Requests go through RemoteService.sendConcatenatedAlt
 * with a query built by UrlParamBuilder, and replies are parsed from the raw text in onSuccess.
 * Analytics events are sent only when an analytics instance was supplied.
 */
package com.common.notify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UrlParamBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.RemoteService;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Coupon-centre rows: picture, title, details, like and view counts and up to two action buttons
 * (an action is a URI opened with ACTION_VIEW; an empty label or action hides its button).
 * A logged-in member's first showing of a coupon is recorded as a view, and tapping the like count
 * likes it. Both go to api_coupon with type=view|like, coupon_id and member_id; the reply is the
 * coupon list again ({result, data: [...]}) and the row takes its counts and flags from it.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {

    public static final String COUPON_URL = "https://app.backend.example/index.php?file=api_coupon";

    private final Activity activity;
    /**
     * The list is not copied, so changes the caller makes to it show up in getItemCount and in the
     * indexOf lookup after a reply.
     */
    private final ArrayList<Coupon> coupons;
    private final RemoteService remoteService;
    private final Customer customer;
    private final FirebaseAnalytics analytics;

    public CouponAdapter(Activity activity, ArrayList<Coupon> coupons, RemoteService remoteService,
                         Customer customer, FirebaseAnalytics analytics) {
        this.activity = activity;
        this.coupons = coupons;
        this.remoteService = remoteService;
        this.customer = customer;
        this.analytics = analytics;
    }

    /**
     * Looks up the row's child views once per inflated row, so each rebind only sets their
     * content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView details;
        public final TextView like;
        public final TextView views;
        public final Button action1;
        public final Button action2;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_coupon_image);
            title = view.findViewById(R.id.item_coupon_title);
            details = view.findViewById(R.id.item_coupon_details);
            like = view.findViewById(R.id.item_coupon_like);
            views = view.findViewById(R.id.item_coupon_views);
            action1 = view.findViewById(R.id.item_coupon_action1);
            action2 = view.findViewById(R.id.item_coupon_action2);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are recycled, so every bind sets the text, listeners and button visibility again;
        // otherwise a reused row would keep the previous coupon's handlers.
        final Coupon coupon = coupons.get(position);

        // Loading through Glide into a recycled ImageView replaces any load still pending for the
        // row's previous coupon.
        Glide.with(activity).load(coupon.getImage_id()).into(holder.image);
        holder.title.setText(coupon.getTitle());
        holder.details.setText(coupon.getDetails());
        // The label uses one of two prefixes depending on is_like, followed by the count, so a
        // liked coupon with 12 likes shows the "liked" prefix and 12.
        holder.like.setText((coupon.isIs_like() ? "已讚好 " : "讚好 ") + coupon.getLike());
        holder.views.setText("瀏覽 " + coupon.getViews());

        holder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                like(coupon);
            }
        });
        bindAction(holder.action1, coupon, coupon.getAction_1(), coupon.getAction_1_label());
        bindAction(holder.action2, coupon, coupon.getAction_2(), coupon.getAction_2_label());

        // A view is sent at most once per object: only when the coupon is not yet marked viewed
        // and a member is logged in.
        if (!coupon.isIs_view() && isLoggedIn()) {
            // Marked at once so that rebinding the row does not send the view again.
            coupon.setIs_view(true);
            send(coupon, "view", false);
        }
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    private boolean isLoggedIn() {
        return customer != null && customer.getId() != 0;
    }

    private void bindAction(Button button, final Coupon coupon, final String action, String label) {
        // Both the action and its label must be non-null and non-empty, or the button is hidden.
        if (action == null || action.isEmpty() || label == null || label.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("advsCentre_action", coupon);
                try {
                    // Any string is accepted as the URI; when no app can handle it, a toast is
                    // shown instead of a crash.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
                } catch (ActivityNotFoundException e) {
                    ToastHelper.show(activity, "無法開啟連結");
                }
            }
        });
    }

    /**
     * The checks run in order (logged in, then not already liked) before the event is logged and
     * the request is sent with report true. is_like itself changes only when the reply arrives.
     */
    private void like(Coupon coupon) {
        if (!isLoggedIn()) {
            ToastHelper.show(activity, activity.getString(R.string.is_no_login));
            return;
        }
        if (coupon.isIs_like()) {
            ToastHelper.show(activity, "你已讚好");
            return;
        }
        logEvent("advsCentre_like", coupon);
        send(coupon, "like", true);
    }

    private void logEvent(String name, Coupon coupon) {
        // Events are skipped when no analytics instance was given; user_id is 0 when there is no
        // customer.
        if (analytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("coupon_id", coupon.getCoupon_id());
        bundle.putLong("user_id", customer == null ? 0 : customer.getId());
        analytics.logEvent(name, bundle);
    }

    /** A failed like is reported to the member; a failed view is dropped. */
    private void send(final Coupon coupon, String type, final boolean report) {
        // Without a RemoteService a like shows the network toast and a view is dropped silently,
        // matching how report is used below.
        if (remoteService == null) {
            if (report) {
                ToastHelper.show(activity, "網絡異常");
            }
            return;
        }
        // Builds the query from an empty string with type, coupon_id and member_id in that order.
        // Both callers check isLoggedIn first, so customer is non-null here.
        String query = UrlParamBuilder.append(UrlParamBuilder.append(UrlParamBuilder.append("",
                "type", type), "coupon_id", String.valueOf(coupon.getCoupon_id())),
                "member_id", String.valueOf(customer.getId()));
        remoteService.sendConcatenatedAlt(COUPON_URL, query, new BaseJsonHttpResponseHandler<Object>() {
            @Override
            public Object parseResponse(String rawJsonData, boolean isFailure) {
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                try {
                    JSONObject json = new JSONObject(rawJsonResponse);
                    // A result other than "success", or a missing result key (which throws into
                    // the catch below), counts as a failed request.
                    if (!json.getString("result").equals("success")) {
                        if (report) {
                            ToastHelper.show(activity, "讚好失敗");
                        }
                        return;
                    }
                    JSONArray data = json.getJSONArray("data");
                    // The reply lists every coupon, but only the entry with this coupon's id is
                    // applied. For example, if the like reply already raised likes to 5 and an
                    // older view reply arrives saying 4, the count stays at 5.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        if (item.getInt("coupon_id") == coupon.getCoupon_id()) {
                            // The view and like replies may arrive in either order, and counts
                            // and flags only ever grow, so an older reply never undoes a newer
                            // one (a row marked viewed must not send its view again).
                            coupon.setLike(Math.max(coupon.getLike(), item.getInt("like")));
                            coupon.setViews(Math.max(coupon.getViews(), item.getInt("views")));
                            coupon.setIs_like(coupon.isIs_like() || item.getBoolean("is_like"));
                            coupon.setIs_view(coupon.isIs_view() || item.getBoolean("is_view"));
                            break;
                        }
                    }
                    // Coupon does not override equals here, so indexOf finds this exact object; -1
                    // means it left the list and no row is refreshed.
                    int position = coupons.indexOf(coupon);
                    if (position >= 0) {
                        notifyItemChanged(position);
                    }
                } catch (Exception e) {
                    if (report) {
                        ToastHelper.show(activity, "讚好失敗");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                if (report) {
                    ToastHelper.show(activity, "網絡異常");
                }
            }
        });
    }
}
