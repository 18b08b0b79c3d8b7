package com.cyteLin.notify;

import java.util.List;

/**
 * Told which permissions stay denied after the request.
 */
public interface DeniedCallback {

    void onDenied(DeniedScope scope, List<String> deniedList);
}
