package app.report

/**
 * Given to ReportTask, whose results are logged only while a listener is set.
 */
class ReportListener
