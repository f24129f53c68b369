/*
 * Reads a summary's id and child elements in document order; RepeatableSection takes it out of its
 * own elements and keeps it apart as the row summary.
 */
package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/** The row summary of a repeatable section: &lt;summary id=".."&gt;. */
public class Summary {
    public String id;
    public List<Object> elements;

    Summary(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        id = p.getAttributeValue(null, "id");
        elements = flow.parse(p);
    }
}
