/*
 * Reads a signoff's label, null when missing.
 */
package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Signs the document off: &lt;signoff label=".."/&gt;. */
public class Signoff {
    public String label;

    Signoff(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        label = p.getAttributeValue(null, "label");
        // Consumes the element through its end tag, dropping any children, so the parent's parse
        // loop does not stop at this element's end.
        flow.parse(p);
    }
}
