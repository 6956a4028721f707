package io.weldero.mobile.report

/**
 * One paid event: value in whole currency units (micros already divided), ISO currency code.
 */
data class Earning(val value: Double, val currency: String)
