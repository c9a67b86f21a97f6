/*
 * Holds the list of test ad device ids, which is empty.
 */
package config

object AppConfig {
    /** Devices that get test ads; none are registered. */
    val testDeviceIds: Array<String> = emptyArray()
}
