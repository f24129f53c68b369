package com.syvonex.engage.core.forms.elements;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An input: &lt;field type=".." binding=".." label=".." .../&gt;. Every attribute reads through
 * getValue; binding is the prefixed form of the binding attribute once set by the builder.
 */
public class Field {
    private final Map<String, String> attributes = new HashMap<>();
    private String binding;
    private boolean readonly;
    /**
     * Stays false until setSummary is called, because nothing in the XML sets it.
     */
    private boolean summary;

    Field(XmlPullParser p, Flow flow) throws IOException, XmlPullParserException {
        for (int i = 0; i < p.getAttributeCount(); i++) {
            attributes.put(p.getAttributeName(i), p.getAttributeValue(i));
            // Every attribute whose name starts with lookup, such as lookup-bodypart, adds its
            // value to the flow's ids. The set drops repeats.
            if (p.getAttributeName(i).startsWith("lookup")) flow.lookupIds.add(p.getAttributeValue(i));
        }
        // Starts as the unprefixed binding attribute, or "" when that is missing. setBinding later
        // replaces it with the prefixed form.
        binding = getBindingSuffix();
        // readonly is read once here. After that only setReadonly changes it, and it can only turn
        // it on.
        readonly = Boolean.parseBoolean(getValue("readonly"));
        flow.parse(p);
    }

    public String getBinding() { return binding; }

    public void setBinding(String binding) { this.binding = binding; }

    public String getBindingSuffix() { return attributes.getOrDefault("binding", ""); }

    /** Attachments of a field are stored under its binding plus ".attachments". */
    public String getAttachmentBinding() { return hasAttachments() ? binding + ".attachments" : ""; }

    public String getType() { return attributes.getOrDefault("type", ""); }

    public String getLabel() { return attributes.getOrDefault("label", ""); }

    public String getHint() { return attributes.getOrDefault("hint", ""); }

    public String getLookup() { return getValue("lookup"); }

    public boolean getReadonly() { return readonly; }

    public void setReadonly() { readonly = true; }

    public boolean getRequired() { return Boolean.parseBoolean(getValue("required")); }

    public boolean getSummary() { return summary; }

    public void setSummary(boolean summary) { this.summary = summary; }

    public boolean hasAttachments() { return Boolean.parseBoolean(getValue("attachments")); }

    /** The attribute's value, or null when it is missing. */
    public String getValue(String key) { return attributes.get(key); }

    /**
     * A missing or non-numeric value returns dflt, because parseInt(null) also throws
     * NumberFormatException.
     */
    public int getAsInt(String key, int dflt) {
        try {
            return Integer.parseInt(getValue(key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
