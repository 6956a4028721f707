// Stand-in for Prebid Mobile's mediation ad units (the part banner and interstitial share): a
// demand fetch that, without a network, hands the delegate fixed bid keywords and answers
// SUCCESS, both on the main looper.
package org.prebid.mobile.api.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import org.prebid.mobile.api.data.FetchDemandResult;
import org.prebid.mobile.api.mediation.listeners.PrebidMediationDelegate;
import org.prebid.mobile.api.original.OnFetchCompleteListener;

public abstract class MediationDemandUnit {
    private final String configId;
    private final PrebidMediationDelegate delegate;

    MediationDemandUnit(Context context, String configId, PrebidMediationDelegate delegate) {
        this.configId = configId;
        this.delegate = delegate;
    }

    public void fetchDemand(OnFetchCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            HashMap<String, String> keywords = new HashMap<>();
            keywords.put("hb_pb", "1.25");
            keywords.put("hb_config_id", configId);
            delegate.handleKeywordsUpdate(keywords);
            listener.onComplete(FetchDemandResult.SUCCESS);
        });
    }

    /** No auto-refresh runs in the stand-in, so there is nothing to stop. */
    public void stopRefresh() {
    }
}
