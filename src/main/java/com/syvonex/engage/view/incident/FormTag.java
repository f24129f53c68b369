/*
 * A Tag with an enabled flag, fixed when it is built inside this package and read by
 * FormTagAdapter to grey out entries.
 */
package com.syvonex.engage.view.incident;

import com.syvonex.engage.model.Tag;

import java.util.UUID;

public class FormTag extends Tag {

    private boolean enabled;

    FormTag(UUID value, String description, boolean enabled) {
        super(value, description);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
