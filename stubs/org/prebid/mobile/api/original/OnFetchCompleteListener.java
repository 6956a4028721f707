// Stand-in for Prebid Mobile's OnFetchCompleteListener: told when a demand fetch is done.
package org.prebid.mobile.api.original;

import org.prebid.mobile.api.data.FetchDemandResult;

public interface OnFetchCompleteListener {
    void onComplete(FetchDemandResult result);
}
