/*
 * Reads a section's label and ns, each null when missing, and its children in document order; the
 * section keeps ns as given and applies no prefix itself.
 */
package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/** A section: &lt;section label=".." ns=".."&gt;; ns prefixes the child bindings. */
public class Section {
    public String label;
    public String ns;
    public List<Object> elements;

    Section(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        label = p.getAttributeValue(null, "label");
        ns = p.getAttributeValue(null, "ns");
        elements = flow.parse(p);
    }
}
