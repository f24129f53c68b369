/*
 * Reads an accept record from a positional list: user jid, date string and zone offset at
 * positions 1 to 3.
 */
package com.syvonex.engage.model.v2

class AcceptValue(value: List<*>?) : BaseValue() {

    val tag = "~#accept"
    val jid: String
    val date: String
    val tzOffset: Long

    init {
        val values = getValueList(value)
        jid = values.getAsString(1)
        date = values.getAsString(2)
        tzOffset = values.getAsLong(3)
    }
}
