package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.common.notify.AsyncLoader;
import com.common.notify.LoaderHost;

/**
 * Loader callbacks for SignInHubActivity; the second constructor argument is not used.
 */
final class zbw implements LoaderHost.LoaderCallbacks
{
    public final SignInHubActivity zba;
    
    public zbw(final SignInHubActivity activity, final zbv marker) {
        this.zba = activity;
    }
    
    @Override
    public final AsyncLoader<Void> onCreateLoader(final int n, final Bundle bundle) {
        return new zbc(this.zba, GoogleApiClient.getAllClients());
    }
    
    @Override
    public final void onLoadFinished(final AsyncLoader loader, final Object result) {
        // The loader's result is ignored. The activity's own stored result values are returned,
        // and then it closes.
        this.zba.setResult(SignInHubActivity.zba(this.zba), SignInHubActivity.zbb(this.zba));
        this.zba.finish();
    }
    
    @Override
    public final void onLoaderReset(final AsyncLoader loader) {
    }
}
