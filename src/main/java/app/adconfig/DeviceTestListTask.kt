/*
 * Asks DeviceApi whether this device is registered for testing under the given app key and
 * publisher and returns the two flags from the response's "data" object as a DeviceStatus inside a
 * Result.
 */
package app.adconfig

import io.weldero.mobile.core.utils.LogUtils
import device.DeviceStatus
import org.json.JSONObject

class DeviceTestListTask(
    val appKey: String,
    val deviceId: String,
    val publisherId: String,
    val client: DeviceApi
) {
    fun fetch(): Result<DeviceStatus> {
        return try {
            LogUtils.d("Request get device test list: $appKey")
            LogUtils.d("deviceId: $deviceId")
            LogUtils.d("publisherId: $publisherId")
            val response = client.fetchDeviceTestList(appKey, deviceId, publisherId).also {  LogUtils.d("Result :$it")}
            // getJSONObject and getBoolean throw on a missing or mistyped key, so such a response,
            // like a failed call, comes back as Result.failure instead of propagating.
            val data = JSONObject(response).getJSONObject("data")
            val isAmDevice = data.getBoolean("isAmDevice")
            val isPubDevice = data.getBoolean("isPubDevice")
            Result.success(DeviceStatus(isAmDevice, isPubDevice))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
