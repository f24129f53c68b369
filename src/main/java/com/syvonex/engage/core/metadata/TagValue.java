/*
 * Pairs a tag UUID with its display text, parsed from and serialised to a JSON object.
 */
package com.syvonex.engage.core.metadata;

import java.util.UUID;

import org.json.JSONObject;

public class TagValue {

    private static final String JO_ID = "id";
    private static final String JO_DISPLAY_VALUE = "display_value";

    private UUID ID;
    private String DisplayValue;

    public UUID getID() {
        return ID;
    }

    public String getDisplayValue() {
        return DisplayValue;
    }

    /**
     * Both id and display_value are required; a missing key or malformed UUID makes this return
     * false.
     */
    public boolean parseJSONO(JSONObject jsonObject) {
        try
        {
            ID = UUID.fromString(jsonObject.getString(JO_ID));
            DisplayValue = jsonObject.getString(JO_DISPLAY_VALUE);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when building fails, for example when ID was never set by a successful parse.
     */
    public JSONObject SerializeJSON()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put(JO_ID, ID.toString());
            json.put(JO_DISPLAY_VALUE, DisplayValue);

            return json;
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
