package com.cyteLin.notify;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in a browser. The caller may adjust {@link #intent} (package, flags) before launching.
 */
public final class CustomTabsIntent {

    public final Intent intent;

    CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {

        public CustomTabsIntent build() {
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
