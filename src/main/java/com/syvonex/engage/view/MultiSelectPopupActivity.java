package com.syvonex.engage.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.syvonex.engage.R;
import com.syvonex.engage.model.TagSelectionDataObject;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;

/**
 * MultiSelectPopupActivity implements a popup window to use with multi-select interfaces in place
 * of spinners. Pass the currently selected values when creating the intent, and they will be
 * displayed as selected.
*/
public class MultiSelectPopupActivity extends EsActivity {

    // Intent strings
    private static final String INTENT_BUNDLE = "bundle";
    /**
     * The nested bundle stored under INTENT_BUNDLE carries these keys, and onCreate reads them
     * back, so createIntent and onCreate must keep using the same constants.
     */
    private static final String INTENT_PARAM_TITLE = "title";
    private static final String INTENT_PARAM_SELECTED_ITEM = "value";
    private static final String INTENT_PARAM_LIST_ITEMS = "list";
    /**
     * Extra key for the result. The caller reads the list of checked UUID strings under this key
     * when the result arrives.
     */
    public static final String POPUP_RESULT = "result";

    // Checkboxes
    protected ArrayList<CheckBox> cbList;

    /**
     * Call this to create the intent to pass to startActivityForResult
     * @param context Application Context (used to create intent)
     * @param title ID of the title string resource, which activity will load and display. 0 = none
     * @param selectedItems UUIDs of the items to show as selected
     * @param itemList The list of items that can be selected
     * @return Completed popup activity intent
     */
    public static Intent createIntent (Context context, int title, ArrayList<String> selectedItems, ArrayList<TagSelectionDataObject> itemList) {

        // Create the intent
        Intent intent = new Intent(context, MultiSelectPopupActivity.class);

        // Create a bundle to hold the title string, initial selection list item, and selectable list items
        Bundle bundle = new Bundle();
        // A title of 0 is stored unchanged, and onCreate reads 0 as meaning no action bar title.
        bundle.putInt(INTENT_PARAM_TITLE, title);
        bundle.putStringArrayList(INTENT_PARAM_SELECTED_ITEM, selectedItems);
        bundle.putParcelableArrayList(INTENT_PARAM_LIST_ITEMS, itemList);
        // All three values travel in one nested bundle rather than as separate extras, so the
        // reader must unwrap INTENT_BUNDLE first.
        intent.putExtra(INTENT_BUNDLE, bundle);

        return intent;
    }

    /**
     * Standard onCreate() activity initialisation overrides method
     * @param savedInstanceState Saved state
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        // Create the activity and set resource layout
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_multi_select_popup);

        // Retrieve the called intent
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra(INTENT_BUNDLE);

        // Retrieve the activity title ID, initial selection list item, and selectable list items
        int titleId = bundle.getInt(INTENT_PARAM_TITLE);
        ArrayList<String> selectedItem = bundle.getStringArrayList(INTENT_PARAM_SELECTED_ITEM);
        ArrayList<TagSelectionDataObject> listItems = bundle.getParcelableArrayList(INTENT_PARAM_LIST_ITEMS);

        // A missing item list becomes empty. The popup then shows no checkboxes and the set button
        // returns an empty list. A missing selection means nothing is selected.
        if (listItems == null)
            listItems = new ArrayList<>();
        if (selectedItem == null)
            selectedItem = new ArrayList<>();

        // Get device dimensions
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Set window layout and dimensions
        getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Dims whatever is behind the popup to half brightness. FLAG_DIM_BEHIND on the next line
        // is what makes dimAmount take effect.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Find the window's layout
        RelativeLayout relativeLayout = findViewById(R.id.activity_multi_select_popup);

        // Now add each item from list to relative layout
        LinearLayout myLayout = new LinearLayout(this);
        myLayout.setOrientation(LinearLayout.VERTICAL);
        cbList = new ArrayList<>();
        for (int i = 0; i < listItems.size(); i++) {

            // Add checkbox
            CheckBox cb = new CheckBox(this);
            TagSelectionDataObject curItem = listItems.get(i);
            // The checkbox text is set through its TextView type.
            TextView tv = cb;
            HeapInternal.suppress_android_widget_TextView_setText(tv, curItem.getDesc());
            // Items are matched on the string form of their UUID, which is the same form the set
            // button returns.
            if (selectedItem.contains(curItem.getUUID().toString()))
                cb.setChecked(true);
            // The view id equals the list index. cbList is filled in the same order, so index i in
            // cbList and in listItems always refers to the same item.
            cb.setId(i);
            myLayout.addView(cb);
            cbList.add(cb);
        }

        // Add checkbox layout to relative layout
        relativeLayout.addView(myLayout);

        // Set action bar title (if specified)
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && (titleId != 0))
            actionBar.setTitle(getString(titleId));

        // Find set button and set callback listener
        View setBtn = findViewById(R.id.btn_ms_set);
        // An effectively final copy is needed because listItems may be reassigned above, and the
        // lambda cannot capture a reassigned local.
        ArrayList<TagSelectionDataObject> finalListItems = listItems;
        setBtn.setOnClickListener(view -> {
            HeapInternal.capture_android_view_View_OnClickListener_onClick(view);

            // Create result intent to return the UUIDs of the checked items
            ArrayList<String> returnList = new ArrayList<>();
            // Depends on cbList and finalListItems having the same size and order, which the loop
            // that built them guarantees.
            for (int i = 0; i < finalListItems.size(); i++)
                if (cbList.get(i).isChecked())
                    returnList.add(finalListItems.get(i).getUUID().toString());
            Intent resultIntent = new Intent();
            resultIntent.putStringArrayListExtra(POPUP_RESULT, returnList);
            setResult(RESULT_OK, resultIntent);
            finish();
        });
    }

    /**
     * Callback for when the options menu item is selected
     * @param item Menu item
     * @return True if consumed, false if not
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        HeapInternal.capture_android_app_Activity_onOptionsItemSelected(this, item);
        int itemId = item.getItemId();
        // Up navigation cancels without any result data. Callers should treat RESULT_CANCELED as
        // leaving the selection unchanged.
        if (itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        // The item is still passed to super even after finish has been requested.
        return super.onOptionsItemSelected(item);
    }
}
