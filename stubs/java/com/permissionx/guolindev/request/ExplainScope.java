// Stand-in for PermissionX (com.guolindev.permissionx): lets an explain callback show its explanation;
// confirming it asks the system for the permissions.
package com.permissionx.guolindev.request;

import java.util.List;

public class ExplainScope {

    public final PermissionBuilder request;

    public ExplainScope(PermissionBuilder request) {
        this.request = request;
    }

    public void showRequestReasonDialog(List<String> permissions, String message, String positive) {
        showRequestReasonDialog(permissions, message, positive, null);
    }

    public void showRequestReasonDialog(final List<String> permissions, String message, String positive, String negative) {
        request.showDialog(message, positive, negative, new Runnable() {
            @Override
            public void run() {
                request.ask(permissions);
            }
        });
    }
}
