/*
 * Holds the fields that describe one reported metric event; Reporter fills one per event, logs it
 * and copies its fields into the JSON body.
 */
package app.report

data class Dimensions(
    val appId: String,
    val adSource: String? = null,
    val adId: String,
    val idPartner: String? = null,
    val country: String,
    val format: String? = null,
    val appVersion: String,
    val platform: String = "Android",
    val device: String,
    val configId: String = "",
    val listBidder : List<String>? = null
){

    /**
     * Null optional fields print as N/A, and listBidder is left out, so the pub2 log line in
     * Reporter never shows the bidder list.
     */
    override fun toString(): String {
        return "Dimensions(" +
                "appId='$appId', " +
                "adSource=${adSource ?: "N/A"}, " +
                "adId='$adId', " +
                "idPartner=${idPartner ?: "N/A"}, " +
                "country='$country', " +
                "format=${format ?: "N/A"}, " +
                "appVersion='$appVersion', " +
                "platform='Android', " +
                "device='$device', " +
                "configId='$configId')"
    }


}
