/*
 * Reads a repeatable's attributes and children, then moves the summary child out of the element
 * list so elements holds only the row content.
 */
package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/** A list of rows: &lt;repeatable label=".." ns=".." required=".." readonly=".."&gt;, its summary apart from its elements. */
public class RepeatableSection {
    public String label;
    public String ns;
    public boolean readonly;
    public boolean required;
    public Summary summary;
    public List<Object> elements;

    RepeatableSection(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        label = p.getAttributeValue(null, "label");
        ns = p.getAttributeValue(null, "ns");
        readonly = Boolean.parseBoolean(p.getAttributeValue(null, "readonly"));
        required = Boolean.parseBoolean(p.getAttributeValue(null, "required"));
        elements = flow.parse(p);
        // With several summaries the last one wins and only it is removed; with none, summary
        // stays null and remove(null) leaves the list unchanged.
        for (Object element : elements) {
            if (element instanceof Summary) summary = (Summary) element;
        }
        elements.remove(summary);
    }

    public void setReadonly() {
        readonly = true;
    }
}
