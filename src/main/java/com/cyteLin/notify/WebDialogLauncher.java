/*
 * Builds a dialog URL once, in the constructor, and opens it in a Custom Tab bound to a chosen
 * browser package.
 */
package com.cyteLin.notify;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.FacebookSdk;

public class WebDialogLauncher {

    public Uri uri;

    public WebDialogLauncher(String action, Bundle parameters) {
        if (parameters == null) {
            // A missing Bundle becomes an empty one, so the URL is still built, just with no query
            // values.
            parameters = new Bundle();
        }

        // The path is FacebookSdk.getGraphApiVersion() followed by "/dialog/" and the action, and
        // the parameters form the query.
        uri = UrlBuilder.buildUri(DomainProvider.getAuthority(),
                FacebookSdk.getGraphApiVersion() + "/" + "dialog" + "/" + action,
                parameters);
    }

    public void launch(Activity activity, String chromePackage) {

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // Pins the tab to the given browser package instead of letting the system choose.
        customTabsIntent.intent.setPackage(chromePackage);
        // NO_HISTORY keeps the tab out of the back stack once the user leaves it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(activity, uri);

    }
}
