// Stand-in for Prebid Mobile's MediationBannerAdUnit: banner demand for an AdMob request.
package org.prebid.mobile.api.mediation;

import android.content.Context;

import org.prebid.mobile.AdSize;
import org.prebid.mobile.api.mediation.listeners.PrebidMediationDelegate;

public final class MediationBannerAdUnit extends MediationDemandUnit {
    public MediationBannerAdUnit(Context context, String configId, AdSize size,
            PrebidMediationDelegate delegate) {
        super(context, configId, delegate);
    }
}
