/*
 * Reads an attachment record from a positional list, taking uuid, mime type, size and file name
 * from positions 1 to 4, and prints all four in toString.
 */
package com.syvonex.engage.model.v2

class AttachmentValue(value: List<*>?) : BaseValue() {

    val tag = "~#attachment"
    val uuid: String
    val mimetype: String
    val filesize: Long
    val filename: String

    init {
        val values = getValueList(value)
        uuid = values.getAsString(1)
        mimetype = values.getAsString(2)
        filesize = values.getAsLong(3)
        filename = values.getAsString(4)
    }

    override fun toString(): String {
        return "Attachment:[uuid= $uuid, mimetype= $mimetype, filesize=$filesize, filename=$filename]"
    }
}
