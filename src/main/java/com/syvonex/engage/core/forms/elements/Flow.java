package com.syvonex.engage.core.forms.elements;

import android.util.Xml;

import com.syvonex.engage.core.masterdata.Lookup;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A form flow: the XML template of a document type, parsed into forms of elements.
 * <pre>
 * &lt;flow module="incident|ptw" doctype="UUID" language="eng" label="Incident report" account="acme"&gt;
 *   &lt;form id="0"&gt;                                  (DocumentView builds form "0")
 *     &lt;section label="Details" ns="core"&gt;          (ns prefixes child bindings: "core.")
 *       &lt;field type="input" binding="title" label="Title" hint="" required="true" readonly="false"
 *              attachments="true" minlines="3"/&gt;     (attachments go under "core.title.attachments.N")
 *       &lt;field type="select-single|select-location|select-multiple" binding="kind" label=".." lookup="collection UUID"/&gt;
 *              (lookup may also name the metadata tag lists "locations", "incident-types", "classifications")
 *       &lt;field type="number" binding="n" scale="2" interval="1"/&gt;  &lt;field type="date" binding="d" precision="day"/&gt;
 *       &lt;field type="boolean|gps|user|attachments" binding=".."/&gt;  &lt;field type="accept" binding="ack" description=".." attachments="true"/&gt;
 *       &lt;field type="body-map" binding="injuries" lookup-bodypart="collection UUID" lookup-injurytype="collection UUID"/&gt;
 *       &lt;field type="computed" binding="closed-by" source="status" value='["closed"]' permission=".."/&gt;
 *              (no widget: when source changes to value, and the user holds permission if given,
 *               binding is set to the signed-in user's short JID)
 *       &lt;static value="Plain text shown on the form"/&gt;
 *     &lt;/section&gt;
 *     &lt;repeatable label="Witnesses" ns="witness" required="false" readonly="false"&gt;  (directly under
 *              form, with a label unique there: the row editor finds it by label at that level)
 *       &lt;summary id=""&gt; fields shown on each row &lt;/summary&gt;
 *       fields of one row (bound under "witness.&lt;row id&gt;.")
 *     &lt;/repeatable&gt;
 *     &lt;variant binding="status" value='["draft"]' permission=".."&gt;  (shown when the JSON of the bound
 *              list equals value, ignoring case, and the user holds permission if given)
 *       elements...
 *       &lt;action label="Submit" permission=".."&gt;
 *         &lt;assign binding="status" value='["new"]'/&gt;  or  &lt;assign binding="x" path="other.binding"/&gt;
 *         &lt;signoff label="Submitted"/&gt;
 *         fields/statics after the assigns: a dialog asks for them, then the later assigns/signoffs run
 *       &lt;/action&gt;
 *     &lt;/variant&gt;
 *   &lt;/form&gt;
 * &lt;/flow&gt;
 * </pre>
 * Every element may nest the container elements (section, repeatable, variant) and field, static,
 * action. Flags are "true"/"false" (missing = false); a field's missing label, hint and binding
 * read as "", other missing attributes as null (static needs its value). Forms fetch and get/v2
 * send this XML base64-encoded in "content"; the store keeps it as plain XML.
 */
public class Flow {
    public String id;
    public String content;
    public boolean current;
    public String module;
    public String docType;
    public String language;
    public String label;
    public String account;
    public Map<String, FormState> forms;
    public Map<String, ArrayList<Lookup>> lookups;
    /**
     * Null until inflate runs, and then filled by the Field constructors while parsing.
     */
    Set<String> lookupIds;

    /**
     * forms, lookups and lookupIds stay null until one of the inflate methods runs.
     */
    public Flow(String id, String content, boolean current) {
        this.id = id;
        this.content = content;
        this.current = current;
    }

    public Flow(String id, String content, boolean current, String module, String docType, String language, String label) {
        this(id, content, current);
        this.module = module;
        this.docType = docType;
        this.language = language;
        this.label = label;
    }

    /** The lookup collection ids named by the fields' lookup* attributes. */
    public List<String> getLookups() {
        // Returns a copy in first-seen order. It needs inflate to have run first, because inflate
        // creates the set.
        return new ArrayList<>(lookupIds);
    }

    /** Parses content as stored (plain XML). */
    public void inflateFromDB() throws IOException, XmlPullParserException {
        inflate(content);
    }

    /** Parses the decoded XML and keeps it as the content to store. */
    public void inflateFromWire(String xml) throws IOException, XmlPullParserException {
        // content is set before parsing, so it holds the new XML even when inflate throws.
        content = xml;
        inflate(xml);
    }

    /**
     * Each call replaces forms, lookups and lookupIds, so inflating twice does not merge the
     * results.
     */
    private void inflate(String xml) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        // Moves to the root <flow> start tag. The flow-level attributes below are read from it.
        p.nextTag();
        module = p.getAttributeValue(null, "module");
        docType = p.getAttributeValue(null, "doctype");
        language = p.getAttributeValue(null, "language");
        label = p.getAttributeValue(null, "label");
        account = p.getAttributeValue(null, "account");
        forms = new HashMap<>();
        lookups = new HashMap<>();
        // Has to exist before parse runs, because each Field adds its lookup ids during
        // construction.
        lookupIds = new LinkedHashSet<>();
        // Only form elements are kept. Any other top-level element is parsed and then dropped.
        // Forms with the same id overwrite each other, so the last one wins.
        for (Object element : parse(p)) {
            if (element instanceof FormState) {
                forms.put(((FormState) element).id, (FormState) element);
            }
        }
    }

    /** Reads the children of the current element up to its end tag; unknown elements are skipped. */
    List<Object> parse(XmlPullParser p) throws IOException, XmlPullParserException {
        List<Object> elements = new ArrayList<>();
        // Every child constructor consumes up to its own end tag. The first END_TAG seen at this
        // level therefore belongs to the parent, and the method returns with the parser on it.
        while (p.next() != XmlPullParser.END_TAG) {
            // Text, comments and other non-start events between elements are skipped.
            if (p.getEventType() != XmlPullParser.START_TAG) continue;
            switch (p.getName()) {
                case "form": elements.add(new FormState(p, this)); break;
                case "section": elements.add(new Section(p, this)); break;
                case "repeatable": elements.add(new RepeatableSection(p, this)); break;
                case "summary": elements.add(new Summary(p, this)); break;
                case "variant": elements.add(new Variant(p, this)); break;
                case "field": elements.add(new Field(p, this)); break;
                case "static": elements.add(new Static(p, this)); break;
                case "action": elements.add(new Action(p, this)); break;
                case "assign": elements.add(new Assign(p, this)); break;
                case "signoff": elements.add(new Signoff(p, this)); break;
                // An unknown element is read to its end tag and its children are discarded. Fields
                // inside it are still built, so their lookup attributes still count.
                default: parse(p);
            }
        }
        return elements;
    }
}
