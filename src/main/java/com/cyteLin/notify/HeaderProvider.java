package com.cyteLin.notify;

import java.util.Collections;
import java.util.Map;

public interface HeaderProvider {
    /**
     * Provides no headers.
     */
    @Deprecated
    HeaderProvider NONE = new HeaderProvider() {
        @Override
        public Map<String, String> getHeaders() {
            // The returned map is immutable, so callers must copy it before adding headers.
            return Collections.emptyMap();
        }
    };
    /**
     * The default {@link HeaderProvider}.
     */
    HeaderProvider DEFAULT = new RequestHeaders.Builder().build();

    /**
     * Returns the header map.
     */
    Map<String, String> getHeaders();
}
