// Stand-in for Prebid Mobile's MediationInterstitialAdUnit: interstitial demand for an AdMob
// request.
package org.prebid.mobile.api.mediation;

import android.content.Context;

import org.prebid.mobile.AdSize;
import org.prebid.mobile.api.mediation.listeners.PrebidMediationDelegate;

public final class MediationInterstitialAdUnit extends MediationDemandUnit {
    public MediationInterstitialAdUnit(Context context, String configId, AdSize size,
            PrebidMediationDelegate delegate) {
        super(context, configId, delegate);
    }
}
