package device

/**
 * The server's answer for this device: an admin device sees the test-mode log, a pub device the
 * publisher's logs.
 */
data class DeviceStatus(
    val isAmDevice: Boolean,
    val isPubDevice: Boolean
)
