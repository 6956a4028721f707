package io.weldero.mobile.core.models

import model.AdError

enum class ErrorCode {
    NO_AD,
    NO_VIEW_TO_ATTACH,
    NO_INIT,
    INIT_ERROR,
    CONSENT_NOT_SETTING,
    SHOW_ERROR,
    LOADED_ERROR,
    REJECT_BY_FREQUENCY,
    CHANGE_FREQUENCY;

    /**
     * The configs rejected before this error was raised. BaseAd attaches its list just before a
     * listener hears the code, and the retry sends it to the server as the skip list.
     */
    var rejectList: MutableList<AdError> = mutableListOf()
}
