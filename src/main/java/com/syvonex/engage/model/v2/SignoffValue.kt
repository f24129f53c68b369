/*
 * Reads a sign-off record from a list: label at 0, jid at 1, and a date-time string through
 * getAsLocalDate at 2.
 */
package com.syvonex.engage.model.v2

class SignoffValue(value: List<*>?) : BaseValue() {

    val label: String
    val jid: String
    val datetime: String

    init {
        val values = getValueList(value)
        label = values.getAsString(0)
        jid = values.getAsString(1)
        datetime = values.getAsLocalDate(2)
    }
}
