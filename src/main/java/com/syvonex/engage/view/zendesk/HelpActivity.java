package com.syvonex.engage.view.zendesk;

import android.os.Bundle;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.view.EsActivity;

/**
 * The help screen from the drawer: a page of help text (no help-desk SDK is available).
 */
public class HelpActivity extends EsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ui_help);
        TextView text = new TextView(this);
        // The padding is 48 raw pixels on each side and is not scaled by screen density.
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.ui_help_text);
        setContentView(text);
    }
}
