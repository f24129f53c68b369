/*
 * Checked exception whose message is always the fixed text "Form template not found".
 */
package com.syvonex.engage.core.exceptions;

public class FormTemplateNotFoundException extends Exception {
    public FormTemplateNotFoundException() {
        super("Form template not found");
    }
}
