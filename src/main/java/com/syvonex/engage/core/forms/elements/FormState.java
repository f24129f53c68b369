/*
 * Reads a form's id, null when missing, and its child elements in document order; Flow.inflate
 * keys forms by id, so a repeated id keeps the last form.
 */
package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/** A form of a flow: &lt;form id=".."&gt;. */
public class FormState {
    public String id;
    public List<Object> elements;

    FormState(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        id = p.getAttributeValue(null, "id");
        elements = flow.parse(p);
    }
}
