package io.weldero.mobile.core.interfaces

/**
 * What a config request is made for: the ad unit key the app asked for.
 */
interface IAdModel {
    val adUnit: String
}
