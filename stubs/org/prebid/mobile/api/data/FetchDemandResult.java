// Stand-in for Prebid Mobile's FetchDemandResult: the outcome of a demand fetch.
package org.prebid.mobile.api.data;

public enum FetchDemandResult {
    SUCCESS
}
