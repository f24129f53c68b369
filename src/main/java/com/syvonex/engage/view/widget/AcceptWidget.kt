/*
 * A form widget for an accept checkbox with an optional signature image. The constructor picks a
 * read-only or editable layout, treats a non-null bound value as checked, shows the signer's name
 * and localized time, and loads the first image under the attachment binding. Checking reports a
 * new accept value through the notifier and opens a signature dialog. Saving the drawing writes a
 * JPEG file and reports it as an attachment under the next numbered key. Unchecking clears the
 * text and image and reports the binding without values.
 */
package com.syvonex.engage.view.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.syvonex.engage.R
import com.syvonex.engage.core.forms.elements.Field
import com.syvonex.engage.core.user.CredProvider
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl
import com.syvonex.engage.model.v2.AcceptValue
import com.syvonex.engage.model.v2.AttachmentValue
import com.syvonex.engage.utils.FileHelper
import com.syvonex.engage.utils.GlideHelper
import com.syvonex.engage.view.common.SignatureView

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class AcceptWidget(
    context: Context,
    private val credProvider: CredProvider,
    notifier: DataNotifier,
    field: Field, values: Map<String, Any?>
) : Widget(context, notifier, field, values) {

    /**
     * The 'Z' is a quoted literal and no zone is set, so this parses and formats in the device
     * zone, and getCurrentTime shifts the instant so the text reads as UTC.
     */
    private val utcFmt: SimpleDateFormat
    private val dateFmt: DateFormat
    private val timeFmt: DateFormat
    private val imageView: ImageView

    init {
        utcFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
        if (field.readonly) {
            initialize(context, R.layout.widget_accept_read_only)
        } else {
            initialize(context, R.layout.widget_accept)
        }
        // A missing or null entry means not yet accepted, and any other value must be a list or
        // this cast fails.
        val data = values[field.binding] as List<*>?
        this.imageView = findViewById(R.id.canvas)
        val chk = findViewById<CheckBox>(R.id.checkbox)
        chk.text = field.getValue("description")
        chk.isEnabled = !field.readonly
        chk.isChecked = (data != null)
        chk.setTextColor(Color.BLACK)
        // The listener is registered after isChecked is set, so restoring the saved state does not
        // run checked(), which would write a new value and open the dialog.
        chk.setOnCheckedChangeListener { _, isChecked -> if (isChecked) checked() else unchecked() }
        if (chk.isChecked) {
            val accept = AcceptValue(data)
            val date = utcFmt.parse(accept.date)
            val text = getCheckedText(accept.jid, formatDateTime(date, accept.tzOffset))
            val tv = findViewById<TextView>(R.id.userinfo)
            tv.visibility = View.VISIBLE
            tv.text = text
        }
        val binding = field.attachmentBinding
        if (binding.isNotEmpty()) {
            val map = TreeMap<String, Any?>(values)
            // Selects the keys from the binding itself up to the binding followed by the highest
            // char, which are the keys that start with it, such as sig.1 and sig.2 for binding
            // sig.
            val bindings = map.subMap(binding, binding + "\uFFFF")
            if (!bindings.isEmpty()) {
                // The lowest key in string order is shown, so sig.10 comes before sig.2.
                val key = bindings.firstKey()
                // The list is read in the order saveBitmapToFile passes its values: tag, uuid,
                // mime type, size and name.
                val attachment = AttachmentValue(bindings[key] as List<*>)
                Glide.with(this).load(GlideHelper.getGlideUrl(attachment.uuid)).into(imageView)
            }
        }
    }

    private fun checked() {
        val tv = findViewById<TextView>(R.id.userinfo)
        tv.visibility = View.VISIBLE
        // As a side effect, getCurrentTime reports the new accept value for the current user
        // before the dialog opens.
        tv.text = getCheckedText(credProvider.shortJID,getCurrentTime())
        showDialog(field.label)
    }

    private fun unchecked() {
        val tv = findViewById<TextView>(R.id.userinfo)
        tv.visibility = View.GONE
        tv.text = ""
        imageView.setImageDrawable(null)
        // Reports the binding with no values, unlike the value-carrying call made when checking.
        notifier.onDataValueChanged(field.binding)
    }

    private fun getCheckedText(jid: String, timeStamp: String): String {
        // An empty jid skips the lookup, and an unknown person leaves only the time, giving
        // "<name>, <time>" or just "<time>".
        val person = if(jid.isNotEmpty()) PersonRepositoryImpl.getInstance().fetchByJID(jid) else null
        return (if (person != null) "${person.name}, " else "") + timeStamp
    }

    /**
     * Adds the offset as milliseconds to the instant, formats the day and time in the device
     * locale, and appends the GMT label from getTimeZoneId.
     */
    private fun formatDateTime(date: Date, tzOffset: Long): String {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MILLISECOND, tzOffset.toInt())
        val day = dateFmt.format(cal.time)
        val time = timeFmt.format(cal.time)
        val gmt = getTimeZoneId(tzOffset)
        return "$day $time $gmt"
    }

    // Stores the accept value as UTC time plus zone offset (seconds) and returns the local display text.
    private fun getCurrentTime(): String {
        val now = Date()
        val tz = TimeZone.getDefault()
        // The offset is in milliseconds and includes daylight saving when it is in effect, so it
        // is 3600000 for a zone one hour ahead on standard time.
        var offset = tz.rawOffset
        if (tz.inDaylightTime(now)) {
            offset += tz.dstSavings
        }
        // Moving the instant back by the offset makes its wall clock in the device zone equal to
        // current UTC, so at 12:00 UTC in UTC+1 this formats as 12:00.
        val date = Date(now.time - offset)
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MILLISECOND, offset)
        cal.add(Calendar.MILLISECOND, -offset)
        // The arguments follow AcceptValue's positions: tag, jid, UTC date, then the offset
        // divided down to seconds, such as 3600.
        notifier.onDataValueChanged(field.binding, "~#accept", credProvider.shortJID, utcFmt.format(cal.time), offset / 1000L)
        // Adding the offset back restores the real instant, so the text shows local time, such as
        // 13:00 GMT+01:00.
        return formatDateTime(date, offset.toLong())
    }

    private fun getTimeZoneId(utcOffset: Long): String {
        val prefix = "GMT"
        // 19800000 ms is 330 minutes, which gives GMT+05:30. An offset of -18000000 gives
        // GMT-05:00, and zero gives plain GMT.
        val absUtcOffset = Math.abs(utcOffset)
        val offsetInMinutes = TimeUnit.MILLISECONDS.toMinutes(absUtcOffset)
        val gmt: String = if (utcOffset > 0) {
            prefix + String.format(Locale.getDefault(), "+%02d:%02d", offsetInMinutes / 60, offsetInMinutes % 60)
        } else if (utcOffset < 0) {
            prefix + String.format(Locale.getDefault(), "-%02d:%02d", offsetInMinutes / 60, offsetInMinutes % 60)
        } else {
            prefix
        }
        return gmt
    }

    private fun showDialog(title: String) {
        val v = LayoutInflater.from(context).inflate(R.layout.signature_dialog, this, false)
        val layout = v.findViewById<LinearLayout>(R.id.signature_layout)
        val signatureView = v.findViewById<SignatureView>(R.id.signature_view)
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setView(layout)
        // Saving passes the drawn bitmap on, while cancelling only closes the dialog, so the
        // checkbox stays checked with its accept value already reported.
        builder.setPositiveButton(R.string.save) { _, _ ->
            val bmp: Bitmap? = signatureView!!.bitmap
            saveBitmapToFile(bmp!!)
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }


    private fun saveBitmapToFile(image: Bitmap) {
        val stream = ByteArrayOutputStream()
        // Quality 0 asks for the strongest JPEG compression, trading image quality for size.
        image.compress(Bitmap.CompressFormat.JPEG, 0, stream)

        // The random UUID names the file in app-private storage and is later reported as the
        // attachment uuid.
        val filename = UUID.randomUUID().toString()
        val outputFile = context.getFileStreamPath(filename)
        val outputStream = FileOutputStream(outputFile)
        val inputStream = ByteArrayInputStream(stream.toByteArray())
        // Only a successful copy leads to any notification, and the file is written even when no
        // attachment binding is set.
        if (FileHelper.copyStream(inputStream, outputStream)) {
            // The key is the attachment binding plus the next free number, such as sig.3 when
            // sig.1 and sig.2 exist.
            val binding = field.attachmentBinding + "." + nextKeyId
            if (field.attachmentBinding.isNotEmpty()) {
                // The new key is reported alone first, then again with values in AttachmentValue's
                // order: tag, uuid, mime type, byte size and a fixed name.
                notifier.onDataValueChanged(binding);
                notifier.onDataValueChanged(binding, "~#attachment",
                        filename, "image/jpeg", outputFile.length(), "signature.jpeg");
                Glide.with(this).load(image).into(imageView);
            }
        }
    }

    // Next numeric suffix after the highest one used under the attachment binding.
    private val nextKeyId: Int
        get() {
            val map = TreeMap<String, Any?>(values)
            val bindings = map.subMap(this.field.attachmentBinding, this.field.attachmentBinding + "\uFFFF")
            var max = 0;
            // Keys sig.1 and sig.4 give 5, and no keys give 1. A key without a dot is skipped, and
            // a non-numeric last part makes parseInt throw NumberFormatException.
            for ((key,_) in bindings) {
                // Split on dots, as Widget's getNextKeyId does; the last part is the suffix.
                val parts = key.split(".")
                if (parts.size > 1) {
                    val index = Integer.parseInt(parts[parts.size - 1])
                    max = Math.max(max, index)
                }
            }
            return max+1
        }

    /**
     * The values are ignored and the result is always true, so this widget never blocks form
     * validation.
     */
    override fun isValid(values: Map<String, Any?>): Boolean {
        return true
    }
}
