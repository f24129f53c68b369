/*
 * Vertical layout that inflates the summary container layout into itself and sends children added
 * by index into its inner body rather than beside it.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Summary;

public class SummaryContainer extends LinearLayout implements Container {

	LinearLayout body;

public SummaryContainer(Context context, Summary summary, int level) {
		super(context);

		this.setOrientation(VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View summaryView = inflater.inflate(R.layout.widget_container_summary, this, true);
		body = summaryView.findViewById(R.id.body);
	}

	/**
	 * addView(view) delegates to this overload in ViewGroup, so plain adds also land in body.
	 */
	@Override
	public void addView(View view, int index) {
		body.addView(view, index);
	}
}
