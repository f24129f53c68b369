/*
 * Wraps a GpsFragment as a form widget, with each widget adding its own fragment into a frame that
 * gets a freshly generated id. The bound value is a list of latitude, longitude and address, and
 * changes come back through onGpsLocationChanged to the DataNotifier. The context must be an
 * AppCompatActivity.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;

import java.util.List;
import java.util.Map;

public class GpsWidget extends Widget implements GpsFragment.Listener {
    private final GpsFragment gpsFrag;

    public GpsWidget(Context context, DataNotifier notifier, Field field, Map<String, Object> formData) {
        super(context, notifier, field, formData);
        final boolean enabled = !field.getReadonly();

        initialize(context, R.layout.widget_gps);
        if (!enabled) {
            findViewById(R.id.horizontal_divider).setVisibility(View.VISIBLE);
        }

        // set the fragment for gpsWidget and initialize values either from persistence or new
        AppCompatActivity activity = (AppCompatActivity) context;
        FrameLayout frame = findViewById(R.id.gps_frame_layout);

        // A generated id keeps each fragment container unique when several GPS widgets share a
        // screen.
        frame.setId(View.generateViewId());
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        gpsFrag = new GpsFragment();
        transaction.add(frame.getId(), gpsFrag, field.getBinding());
        // commit only schedules the transaction, so the calls below run before the fragment's view
        // exists; the fragment stores their values until onCreateView.
        transaction.commit();
        Long revision = (Long)getValueFromList(formData, "_revision");
        // Only a record with no "_revision", or a revision of zero, lets the fragment fill in the
        // device's location.
        boolean autoUpdate = (revision == null || revision == 0);

        String reference = (String)getValueFromList(formData, "reference");
        gpsFrag.initialize(this, reference, autoUpdate, !enabled);
        gpsFrag.setEnabled(enabled);

        Double latitude = 0.0;
        Double longitude = 0.0;
        String address;

        try {
            // Expects [latitude, longitude, address]; shorter lists default the missing parts, so
            // [12.5, 3.0] gives address "". An absent list or wrong element types reset the
            // fragment to (0, 0, "").
            final List<Object> location = (List<Object>) formData.get(field.getBinding());
            latitude = location.size() > 0 ? ((Double) location.get(0)) : 0.0;
            longitude = location.size() > 1 ? ((Double) location.get(1)) : 0.0;
            address = location.size() > 2 ? ((String) location.get(2)) : "";
            gpsFrag.setValues(latitude, longitude, address);
        } catch (ClassCastException|IllegalArgumentException|NullPointerException e) {
            gpsFrag.setValues(0.0, 0.0, "");
        }

        if (!enabled) {
            TextView textView = findViewById(R.id.gps_text);

            //No GPS data was found & read-only so set to "None" and hide the map fragment
            if (longitude.equals(0.0) && latitude.equals(0.0)) {
                textView.setText(R.string.none);
                textView.setVisibility(View.VISIBLE);
                frame.setVisibility(View.GONE);
            }

            findViewById(R.id.horizontal_divider).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onGpsLocationChanged(Double latitude, Double longitude, String address) {
        // Forwards all three parts under the field's binding.
        notifier.onDataValueChanged(field.getBinding(), latitude, longitude, address);
    }
}
