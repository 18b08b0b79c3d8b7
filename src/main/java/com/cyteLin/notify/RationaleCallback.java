package com.cyteLin.notify;

import java.util.List;

/**
 * Asked to explain why the permissions in deniedList are needed.
 */
public interface RationaleCallback {

    void onRationale(RationaleScope scope, List<String> deniedList, boolean beforeRequest);
}
