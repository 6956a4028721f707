// Stand-in for Prebid Mobile's AdMob banner adapter: only its class is used, as the key of the
// network extras an AdMob banner request carries for Prebid.
package org.prebid.mobile.admob;

public final class PrebidBannerAdapter {
}
