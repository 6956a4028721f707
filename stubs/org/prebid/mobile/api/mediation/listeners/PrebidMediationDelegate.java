// Stand-in for Prebid Mobile's mediation delegate: receives the bid keywords a demand fetch won,
// so the ad request can carry them.
package org.prebid.mobile.api.mediation.listeners;

import java.util.HashMap;

public interface PrebidMediationDelegate {
    void handleKeywordsUpdate(HashMap<String, String> keywords);
}
