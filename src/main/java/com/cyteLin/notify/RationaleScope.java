package com.cyteLin.notify;

import java.util.List;

/**
 * Lets a RationaleCallback show its explanation; confirming it asks the system for the permissions.
 */
public class RationaleScope {

    public final PermissionRequest request;

    public RationaleScope(PermissionRequest request) {
        this.request = request;
    }

    public void showRationale(List<String> permissions, String message, String positive) {
        showRationale(permissions, message, positive, null);
    }

    public void showRationale(final List<String> permissions, String message, String positive, String negative) {
        request.showDialog(message, positive, negative, new Runnable() {
            @Override
            public void run() {
                request.ask(permissions);
            }
        });
    }
}
