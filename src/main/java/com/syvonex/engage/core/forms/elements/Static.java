/*
 * Holds a static's text, read from the value attribute (null when missing).
 */
package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Fixed text: &lt;static value=".."/&gt;. */
public class Static {
    public String value;

    Static(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        value = p.getAttributeValue(null, "value");
        // Advances past the end tag so the parent's loop carries on.
        flow.parse(p);
    }
}
