package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Sets binding to the list at path, or else to value (a JSON array): &lt;assign binding=".." path=".." value=".."/&gt;. */
public class Assign {
    public String binding;
    public String path;
    public String value;

    Assign(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        binding = p.getAttributeValue(null, "binding");
        path = p.getAttributeValue(null, "path");
        value = p.getAttributeValue(null, "value");
        // Any children are built and then dropped. The call still leaves the parser on this
        // element's end tag, so the caller's loop resumes after it.
        flow.parse(p);
    }
}
