/*
 * Appends three spaces to the label and places a CustomDrawableSpan, built from the context and
 * button, over the last one as an inline icon.
 */
package com.syvonex.engage.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.Button;

public class LoginSpannableText extends SpannableString {

	// Constructors

	public LoginSpannableText(CharSequence charSequence, Context ctx, Button btn) {
		super(charSequence + "   ");
		
		// Place the button icon on the last character
		this.setSpan(CustomDrawableSpan.newInstance(ctx, btn), this.length() - 1, this.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
