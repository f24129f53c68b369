/*
 * Reads a GPS record from a positional list: latitude and longitude as doubles at positions 0 and
 * 1, and the address at 2.
 */
package com.syvonex.engage.model.v2

class GPSValue(value: List<*>?) : BaseValue() {

    val tag = "~#gps"
    val latitude: Double
    val longitude: Double
    val address: String

    init {
        val values = getValueList(value)
        latitude = values.getAsDouble(0)
        longitude = values.getAsDouble(1)
        address = values.getAsString(2)
    }
}
