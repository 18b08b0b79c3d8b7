package com.cyteLin.notify;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission request: optional explanation first, the system request through a
 * headless fragment, then the denied callback and the final result.
 */
public class PermissionRequest {

    public final FragmentActivity activity;
    public List<String> permissions = new ArrayList<>();
    public RationaleCallback rationaleCallback;
    public DeniedCallback deniedCallback;
    public ResultCallback resultCallback;
    private boolean dialogShown;

    private PermissionRequest(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionRequest init(FragmentActivity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest permissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
        return this;
    }

    public PermissionRequest explainReason(RationaleCallback callback) {
        this.rationaleCallback = callback;
        return this;
    }

    public PermissionRequest onDenied(DeniedCallback callback) {
        this.deniedCallback = callback;
        return this;
    }

    public void request(ResultCallback callback) {
        this.resultCallback = callback;
        List<String> denied = denied();
        if (denied.isEmpty()) {
            finish();
        } else if (rationaleCallback != null) {
            dialogShown = false;
            rationaleCallback.onRationale(new RationaleScope(this), denied, true);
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
        if (!denied.isEmpty() && deniedCallback != null) {
            dialogShown = false;
            deniedCallback.onDenied(new DeniedScope(this), denied);
            if (dialogShown) return;
        }
        finish();
    }

    void finish() {
        List<String> denied = denied();
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (resultCallback != null) resultCallback.onResult(denied.isEmpty(), granted, denied);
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
        PermissionRequest request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request != null) request.onAsked();
        }
    }
}
