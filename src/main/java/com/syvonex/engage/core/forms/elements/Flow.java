package com.syvonex.engage.core.forms.elements;

/**
 * A form flow: the XML template of a document type, parsed into forms of elements.
 * <pre>
 * &lt;flow module="incident|ptw" doctype="UUID" language="eng" label="Incident report" account="acme"&gt;
 *   &lt;form id="0"&gt;                                  (DocumentView builds form "0")
 *     &lt;section label="Details" ns="core"&gt;          (ns prefixes child bindings: "core.")
 *       &lt;field type="input" binding="title" label="Title" hint="" required="true" readonly="false"
 *              attachments="true" minlines="3"/&gt;     (attachments go under "core.title.attachments.N")
 *       &lt;field type="select-single|select-location|select-multiple" binding="kind" label=".." lookup="collection UUID"/&gt;
 *       &lt;field type="number" binding="n" scale="2" interval="1"/&gt;  &lt;field type="date" binding="d" precision="date|time|datetime"/&gt;
 *       &lt;field type="boolean|gps|user|attachments" binding=".."/&gt;  &lt;field type="accept" binding="ack" description=".." attachments="true"/&gt;
 *       &lt;field type="body-map" binding="injuries" lookup-bodypart="collection UUID" lookup-injurytype="collection UUID"/&gt;
 *       &lt;field type="computed" binding="closed-by" source="status" value='["closed"]' permission=".."/&gt;
 *              (no widget: when source changes to value, and the user holds permission if given,
 *               binding is set to the signed-in user's short JID)
 *       &lt;static value="Plain text shown on the form"/&gt;
 *     &lt;/section&gt;
 *     &lt;repeatable label="Witnesses" ns="witness" required="false" readonly="false"&gt;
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
 * action. Flags are "true"/"false"; missing attributes read as empty. Forms fetch and get/v2 send
 * this XML base64-encoded in "content"; the store keeps it as plain XML.
 */
public class Flow {
}
