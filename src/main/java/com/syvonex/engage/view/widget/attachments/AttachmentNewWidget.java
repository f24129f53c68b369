package com.syvonex.engage.view.widget.attachments;

/**
 * An attachment widget whose pickers the paperclip shows and hides (Widget.initAnimation).
 */
public interface AttachmentNewWidget {
    /**
     * Each call shows the pickers if they are hidden, and hides them if they are shown.
     */
    void togglePickersVisibility();
}
