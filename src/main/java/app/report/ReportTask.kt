/*
 * Posts one JSON report body to a reporting endpoint and logs the server's reply. Reporter submits
 * each ReportTask to its executor. The prebid flag picks which Constants URL is used. The
 * listener's methods are never called here; a non-null listener only turns on the debug log lines.
 */
package app.report

import io.weldero.mobile.core.utils.Constants
import io.weldero.mobile.core.utils.LogUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class ReportTask(
    val data: String,
    val listener: ReportListener?,
    val prebid: Boolean
): Runnable {

    override fun run() {
        try {
            // Prebid reports use their own endpoint; all other metrics share urlReports.
            val url = if (!prebid){
                URL(Constants.urlReports())
            }else{
                URL(Constants.urlPrebidReports())
            }
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                // doOutput has to be true before outputStream is requested, or HttpURLConnection
                // refuses to send a body.
                doOutput = true

            }

            // use closes the stream once the bytes are written; the request is completed when
            // responseCode is read.
            conn.outputStream.use {
                it.write(data.toByteArray())
            }

            val responseCode = conn.responseCode
            // For non-2xx codes inputStream throws, so the body is read from errorStream; if that
            // is null, the reader throws and the catch below logs it.
            val inputStream = if(responseCode in 200 .. 299){
                 conn.inputStream
            }else{
                conn.errorStream
            }

            val value = BufferedReader(InputStreamReader(inputStream)).use {
                it.lineSequence().joinToString("\n")
            }
            // Only exactly 200 counts as success here, so a 204 was read from inputStream but is
            // still logged as an error.
            if (responseCode == 200) {
                listener?.let {
                    LogUtils.d("response : $value")
                }
            } else {
                // Prebid failures are logged through pub2 even when no listener is set.
                if (prebid){
                    LogUtils.pub2("error when call $value")
                }
                listener?.let {
                    LogUtils.d("error : $value")
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.let {
                LogUtils.d("error : ${e.message ?: "Unknown error"}")
            }
        }
    }

}
