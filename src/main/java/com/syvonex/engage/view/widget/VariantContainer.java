/*
 * Shows its body only while the list bound to the variant's binding, serialized as JSON, matches
 * the variant's value, ignoring case. The constructor normalizes the value to a JSON array string,
 * checks the current data once and registers for changes. dataChanged repeats the check with each
 * new value set.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;

import com.syvonex.engage.core.forms.elements.Variant;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class VariantContainer extends ViewContainer implements DataObserver {

	private Variant variant;

	public VariantContainer(final Context context, DataNotifier notifier, final Variant variant, Map<String, Object> values) {
		super(context);

		this.variant = variant;

		// With a permission and no value, body is shown and no observer is registered.
		if (variant.permission != null && this.variant.value == null) {
			this.body.setVisibility(VISIBLE);
			return;
		}

		if (this.variant.value == null) {
			this.variant.value = "[]";
		}

		// Wrapping happens only when the value neither starts with [ nor ends with ]. Example: Yes
		// becomes ["Yes"]; a data list ["yes"] serializes to ["yes"] and matches ignoring case, so
		// body shows.
		if (!variant.value.startsWith("[") && !variant.value.endsWith("]")) {
			variant.value = "[\"" + variant.value + "\"]";
		}

		Object obj = values.get(variant.binding);

		ArrayList<String> list = obj instanceof ArrayList ? (ArrayList<String>) obj : new ArrayList<>();
		String json = new Gson().toJson(list);

		setVisibility(json);

		notifier.addObserver(variant.binding, this);
	}

	@Override
	public void dataChanged(String binding, Object... values) {

		if (this.variant.binding.equalsIgnoreCase(binding)) {
			ArrayList<Object> list = new ArrayList<>();

			if (values.length > 0)
				Collections.addAll(list, values);

			String json = new Gson().toJson(list);

			setVisibility(json);
		} else {
			// Any notification for a different binding hides body.
			body.setVisibility(GONE);
		}
	}

	public boolean isVisible() {
		return body.getVisibility() == VISIBLE;
	}

	private void setVisibility(String json) {
		this.body.setVisibility(this.variant.value.equalsIgnoreCase(json) ? VISIBLE : GONE);
	}
}
