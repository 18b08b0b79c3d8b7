/*
 * Loader callbacks for SignInHubActivity. Creating a loader builds a zbc from the activity and
 * every current GoogleApiClient. When loading finishes, the activity takes its result code and
 * data from SignInResult and finishes. A loader reset does nothing.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import androidx.loader.content.Loader;
import com.common.notify.SignInResult;

final class zbw implements androidx.loader.app.LoaderManager.LoaderCallbacks
{
    public final SignInHubActivity zba;
    
    public zbw(final SignInHubActivity activity, final zbv marker) {
        this.zba = activity;
    }
    
    @Override
    public final Loader<Void> onCreateLoader(final int n, final Bundle bundle) {
        return new zbc(this.zba, GoogleApiClient.getAllClients());
    }
    
    @Override
    public final void onLoadFinished(final Loader loader, final Object result) {
        this.zba.setResult(SignInResult.code(this.zba), SignInResult.data(this.zba));
        this.zba.finish();
    }
    
    @Override
    public final void onLoaderReset(final Loader loader) {
    }
}
