// Stand-in for PermissionX (com.guolindev.permissionx): the request, with the explanation first, the
// system request through a headless fragment, then the forward-to-settings callback and the result.
package com.permissionx.guolindev.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;

import java.util.ArrayList;
import java.util.List;

public class PermissionBuilder {

    public final FragmentActivity activity;
    public final List<String> permissions;
    public ExplainReasonCallbackWithBeforeParam explainReasonCallback;
    public ForwardToSettingsCallback forwardToSettingsCallback;
    public RequestCallback requestCallback;
    private boolean dialogShown;

    public PermissionBuilder(FragmentActivity activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public PermissionBuilder onExplainRequestReason(ExplainReasonCallbackWithBeforeParam callback) {
        this.explainReasonCallback = callback;
        return this;
    }

    public PermissionBuilder onForwardToSettings(ForwardToSettingsCallback callback) {
        this.forwardToSettingsCallback = callback;
        return this;
    }

    public void request(RequestCallback callback) {
        this.requestCallback = callback;
        List<String> denied = denied();
        if (denied.isEmpty()) {
            finish();
        } else if (explainReasonCallback != null) {
            dialogShown = false;
            // Always passes true here, and this stub never calls the callback again after a
            // denial, whereas PermissionX can explain after a denial with false.
            explainReasonCallback.onExplainReason(new ExplainScope(this), denied, true);
            if (!dialogShown) ask(denied);
        } else {
            ask(denied);
        }
    }

    List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) denied.add(p);
        }
        return denied;
    }

    void ask(List<String> list) {
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "permission_request").commitNowAllowingStateLoss();
        fragment.requestPermissions(list.toArray(new String[0]), 1);
    }

    void onAsked() {
        List<String> denied = denied();
        if (!denied.isEmpty() && forwardToSettingsCallback != null) {
            dialogShown = false;
            // Gets every permission that is still denied, whereas PermissionX first offers the
            // explanation again and forwards only the permissions the user has denied for good.
            forwardToSettingsCallback.onForwardToSettings(new ForwardScope(this), denied);
            if (dialogShown) return;
        }
        finish();
    }

    void finish() {
        List<String> denied = denied();
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (requestCallback != null) requestCallback.onResult(denied.isEmpty(), granted, denied);
    }

    void showDialog(String message, String positive, String negative, final Runnable onPositive) {
        dialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive.run();
                    }
                });
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        builder.show();
    }

    /** Receives the system's answer for the request. */
    public static class RequestFragment extends Fragment {
        PermissionBuilder request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request != null) request.onAsked();
        }
    }
}
