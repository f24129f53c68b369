/*
 * Holds the tag display values for one language and revision, parsed from metadata JSON and
 * written back as UTF-8 JSON bytes. parseJSONO reads the current format, which must give lang and
 * revision. parseV1JSONO reads an older format that has neither and fills them with defaults.
 * Entries are parsed by TagValue and kept only if that parse succeeds.
 */
package com.syvonex.engage.core.metadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagValueList {

    private static final String JO_TAG_VALUES = "tag_values";
    private static final String JO_REVISION = "revision";
    private static final String JO_LANG = "lang";

    private long Revision;
    private String Lang;
    private ArrayList<TagValue> TagValues = new ArrayList<>();

    public long getRevision() {
        return Revision;
    }

    public String getLang() {
        return Lang;
    }

    public ArrayList<TagValue> TagValues() {
        return TagValues;
    }

    public boolean parseJSONO(JSONObject jsonObject) {
        boolean result;

        try
        {
            // With org.json, isNull is also true for an absent key, so both keys must exist with
            // non-null values.
            result = (!jsonObject.isNull(JO_LANG) && !jsonObject.isNull(JO_REVISION));
            if (!result)
                return false;

            Revision = jsonObject.getLong(JO_REVISION);
            Lang = jsonObject.getString(JO_LANG);

            // tag_values itself is optional; without it the list stays empty and the parse still
            // succeeds.
            if (jsonObject.has(JO_TAG_VALUES) && !jsonObject.isNull(JO_TAG_VALUES) && !(jsonObject.getString(JO_TAG_VALUES).equals("[]"))) {
                JSONArray arrTagValues = jsonObject.getJSONArray(JO_TAG_VALUES);
                for (int i = 0; i < arrTagValues.length(); i++) {
                    TagValue tagValue = new TagValue();
                    // An entry missing id or display_value is dropped without failing the list.
                    if (tagValue.parseJSONO(arrTagValues.getJSONObject(i)))
                        TagValues.add(tagValue);
                }
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean parseV1JSONO(JSONObject jsonObject) { //shim JSON parsing for V1 metadata
        try
        {
            // Here tag_values is the only required key; if it is absent or null, the payload is
            // rejected.
            if (jsonObject.isNull(JO_TAG_VALUES))
                return false;

            Revision = 0; //V1 does not support revisions
            // getISO3Language gives a three-letter code such as eng, not the two-letter form.
            Lang = Locale.getDefault().getISO3Language(); //default to device locale



            if (jsonObject.has(JO_TAG_VALUES) && !jsonObject.isNull(JO_TAG_VALUES) && !jsonObject.getString(JO_TAG_VALUES).equals("[]"))
            {
                JSONArray arrTagValues = jsonObject.getJSONArray(JO_TAG_VALUES);
                for (int i = 0; i < arrTagValues.length(); i++) {
                    TagValue tagValue = new TagValue();
                    if (tagValue.parseJSONO(arrTagValues.getJSONObject(i)))
                        TagValues.add(tagValue);
                }
           }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public byte[] SerializeJSON()
    {
        try
        {
            JSONObject json = new JSONObject();
            JSONArray jTagValues = new JSONArray();

            for (TagValue tagValue : TagValues)
            {
                JSONObject jTagValue = tagValue.SerializeJSON();
                if (jTagValue != null)
                    jTagValues.put(jTagValue);
            }

            json.put(JO_TAG_VALUES, jTagValues);
            json.put(JO_REVISION, Revision);
            json.put(JO_LANG, Lang);

            // Returns null if serialisation throws; tag values that serialise to null are left
            // out.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
