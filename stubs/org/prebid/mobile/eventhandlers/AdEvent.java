// Stand-in for Prebid Mobile's AdEvent: what happened to an ad, as told to the partner helper.
package org.prebid.mobile.eventhandlers;

public enum AdEvent {
    LOADED,
    APP_EVENT_RECEIVED,
    FAILED
}
