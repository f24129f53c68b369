/*
 * Lets the user type a latitude and longitude into two text fields, prefilled from the launching
 * intent, and returns the parsed pair as the activity result. The document reference passed by the
 * caller becomes the screen title. A result is set only when both fields parse as doubles;
 * otherwise the screen stays open with an error.
 */
package com.syvonex.engage.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.syvonex.engage.R;

/**
 * Picks a location as two numbers, prefilled with the given position; OK returns them as the
 * double extras "latitude" and "longitude". No maps SDK is available.
 */
public class MapPopupActivity extends EsActivity {
    private static final String EXTRA_REFERENCE = "reference";

    /**
     * The boxed Doubles go in as Serializable extras; a null one reads back below as the 0.0
     * default.
     */
    public static Intent createIntent(Context context, Double latitude, Double longitude, String docRef) {
        return new Intent(context, MapPopupActivity.class).putExtra("latitude", latitude)
                .putExtra("longitude", longitude).putExtra(EXTRA_REFERENCE, docRef);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_activity_map_popup);
        setTitle(getIntent().getStringExtra(EXTRA_REFERENCE));
        EditText latitude = findViewById(R.id.ui_map_latitude);
        EditText longitude = findViewById(R.id.ui_map_longitude);
        // The text is Double.toString of the value, e.g. "51.5", or "0.0" when no value was
        // passed.
        latitude.setText(String.valueOf(getIntent().getDoubleExtra("latitude", 0.0)));
        longitude.setText(String.valueOf(getIntent().getDoubleExtra("longitude", 0.0)));
        findViewById(R.id.ui_map_ok).setOnClickListener(v -> {
            try {
                // Double.parseDouble also throws on empty text, so a cleared field keeps the
                // screen open instead of returning.
                setResult(RESULT_OK, new Intent()
                        .putExtra("latitude", Double.parseDouble(latitude.getText().toString()))
                        .putExtra("longitude", Double.parseDouble(longitude.getText().toString())));
                finish();
            } catch (NumberFormatException e) {
                // The error is always set on the latitude field, whichever of the two fields
                // failed to parse.
                latitude.setError(getString(R.string.ui_not_a_number));
            }
        });
    }
}
