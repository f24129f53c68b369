/*
 * Reads an action's label and permission, each null when missing, then lets the flow parse its
 * children up to the end tag, keeping assigns, signoffs, fields and statics together in document
 * order.
 */
package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/** A button: &lt;action label=".." permission=".."&gt; holding assigns, signoffs and input fields. */
public class Action {
    public String label;
    public String permission;
    public List<Object> elements;

    Action(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        label = p.getAttributeValue(null, "label");
        permission = p.getAttributeValue(null, "permission");
        elements = flow.parse(p);
    }
}
