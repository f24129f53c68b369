package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/** Elements shown when the bound list, as JSON, equals value and the permission is held: &lt;variant binding=".." value=".." permission=".."&gt;. */
public class Variant {
    public String binding;
    public String permission;
    public String value;
    public List<Object> elements;
    private final String bindingSuffix;

    Variant(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        binding = p.getAttributeValue(null, "binding");
        permission = p.getAttributeValue(null, "permission");
        value = p.getAttributeValue(null, "value");
        // Keeps the binding exactly as read. binding is public and can be reassigned, but this
        // copy does not follow those changes.
        bindingSuffix = binding;
        elements = flow.parse(p);
    }

    public String getBindingSuffix() {
        return bindingSuffix;
    }
}
