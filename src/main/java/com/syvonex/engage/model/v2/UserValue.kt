/*
 * Reads a user record with a UUID string at position 1 and a jid at 2, and its companion checks
 * whether a raw list starts with the user tag.
 */
package com.syvonex.engage.model.v2

class UserValue(value: List<*>?) : BaseValue() {

    val uuid: String
    val jid: String

    init {
        val values = getValueList(value)
        uuid = values.getAsUUIDString(1)
        jid = values.getAsString(2)
    }

    companion object Type {

        private const val TAG = "~#user"

        fun compare(list: List<*>?): Boolean {
            // True only for a list of three or more items whose first item is a String equal to
            // the tag, ignoring case, so ["~#USER", u, j] matches.
            if ((list != null) && (list.size >= 3)) {
                if (list[0] is String) {
                    val t = list[0] as String
                    return tag.equals(t, true)
                }
            }
            return false
        }

        val tag: String
            get() = TAG
    }
}
