// Stand-in for PermissionX (com.guolindev.permissionx; its own flow asks before it explains and shows
// a view-bound dialog of its own, which does not run here): the entry point of a permission request.
package com.permissionx.guolindev;

import androidx.fragment.app.FragmentActivity;

public class PermissionX {

    public static PermissionMediator init(FragmentActivity activity) {
        return new PermissionMediator(activity);
    }
}
