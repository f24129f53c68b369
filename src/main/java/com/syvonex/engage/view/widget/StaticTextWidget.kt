/*
 * Inflates a layout holding one TextView and shows a static element's text in it, hiding the view
 * when the text is empty.
 */
package com.syvonex.engage.view.widget

import android.content.Context
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonex.engage.R
import com.syvonex.engage.core.forms.elements.Static

class StaticTextWidget(context: Context, element: Static) : LinearLayout(context) {
    init {
        inflate(context, R.layout.widget_static_text, this)

        val tv = findViewById<TextView>(R.id.value)
        val value = element.value

        setView(tv, value)
    }

    private fun setView(tv: TextView, s: String) {
        tv.text = s
        // GONE means an empty value takes no space in the layout.
        tv.visibility = if (TextUtils.isEmpty(s)) GONE else VISIBLE
    }
}
