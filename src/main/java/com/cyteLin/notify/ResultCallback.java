package com.cyteLin.notify;

import java.util.List;

/**
 * Final result of a PermissionRequest.
 */
public interface ResultCallback {

    void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
}
