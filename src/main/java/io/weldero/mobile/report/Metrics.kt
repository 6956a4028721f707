package io.weldero.mobile.report

/**
 * Reporter.dispatchMetric maps each name to the metric string the report server takes.
 */
enum class Metrics {
    Requests,
    Pa_Requests,
    Pa_Inventories,
    Viewability,
    Impression,
    Click,
    Est_Earning,
    Prebid_Request,
    Loader_Error,
    Show_Error
}
