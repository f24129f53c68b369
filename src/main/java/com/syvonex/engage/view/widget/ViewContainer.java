/*
 * Vertical layout whose inflated first child becomes body, the target for indexed child adds.
 * VariantContainer builds on it by showing or hiding body.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.syvonex.engage.R;

public class ViewContainer extends LinearLayout implements Container {

	LinearLayout body;

	public ViewContainer(Context context) {
		super(context);

		this.setOrientation(VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_container, this, true);
		// The cast requires the inflated layout's root to be a LinearLayout.
		body = (LinearLayout)this.getChildAt(0);
	}

	public void addView(View view, int index) {
		body.addView(view, index);
	}
}
