// Stand-in for Prebid Mobile's AdMob interstitial adapter: only its class is used, as the key of
// the network extras an AdMob interstitial request carries for Prebid.
package org.prebid.mobile.admob;

public final class CustomPrebidInterstitialAdapter {
}
