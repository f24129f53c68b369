package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

/**
 * A source of new attachments: starts its activity through the launcher registered with it as
 * the result callback, and adds what comes back.
 */
interface AttachmentPicker extends ActivityResultCallback<ActivityResult> {

    /**
     * Must be set before startActivity. The launcher delivers its result to this picker's
     * onActivityResult.
     */
    void setLauncher(ActivityResultLauncher<Intent> launcher);

    void startActivity(Context ctx);
}
