// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only its class is used, as the key of
// the network extras an AdRequest carries for AdMob itself.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
