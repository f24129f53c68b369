/*
 * Describes one tag type: its name, allowed tag UUIDs, deprecated tag UUIDs and option strings,
 * read from server JSON and written back as a JSONObject. parseJSONO needs only a name. Options,
 * tags and deprecated are each optional and are appended to the lists already held. SerializeJSON
 * always writes all four keys, with empty arrays where a list is empty.
 */
package com.syvonex.engage.core.metadata;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagType {

    private static final String JO_NAME = "name";
    private static final String JO_TAGS = "tags";
    private static final String JO_DEPRECATED = "deprecated";
    private static final String JO_OPTIONS = "options";

    private String Name;
    /**
     * Start empty, so a type parsed with no tags still serialises tags as an empty array.
     */
    private ArrayList<UUID> Tags        = new ArrayList<>();
    private ArrayList<UUID> Deprecated  = new ArrayList<>();
    private ArrayList<String> Options   = new ArrayList<>();

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public ArrayList<String> getOptions() {
        return Options;
    }

    /**
     * Replaces the list reference; TagGroup.parseV1JSONO uses this to give free-text types a
     * single free_text option.
     */
    public void setOptions(ArrayList<String> options) {
        Options = options;
    }

    public ArrayList<UUID> getTags() {
        return Tags;
    }

    public void setTags(ArrayList<UUID> tags) {
        Tags = tags;
    }

    public boolean parseJSONO(JSONObject jsonObject)
    {
        boolean result = false;

        try
        {
            // A missing name is the only case that returns false without an exception.
            result = jsonObject.has(JO_NAME);
            if (!result)
                return false;

            Name = jsonObject.getString(JO_NAME);

            // Each optional list is skipped when absent, null or reading as []; otherwise every
            // entry is read as a string.
            if (jsonObject.has(JO_OPTIONS) && !jsonObject.isNull(JO_OPTIONS) && !jsonObject.getString(JO_OPTIONS).equals("[]")) {
                JSONArray arrOptions = jsonObject.getJSONArray(JO_OPTIONS);
                for (int i = 0; i < arrOptions.length(); i++) {
                    Options.add(arrOptions.getString(i));
                }
            }

            if (jsonObject.has(JO_TAGS) && !jsonObject.isNull(JO_TAGS) && !jsonObject.getString(JO_TAGS).equals("[]")) {
                JSONArray arrTags = jsonObject.getJSONArray(JO_TAGS);
                for (int i = 0; i < arrTags.length(); i++) {
                    // A malformed UUID throws here, so the parse returns false, leaving the name
                    // and any entries already added in place.
                    UUID tag = UUID.fromString(arrTags.getString(i));
                    Tags.add(tag);
                }
            }
            if (jsonObject.has(JO_DEPRECATED) && !jsonObject.isNull(JO_DEPRECATED) && !jsonObject.getString(JO_DEPRECATED).equals("[]")) {
                JSONArray arrDeprecated = jsonObject.getJSONArray(JO_DEPRECATED);
                for (int i = 0; i < arrDeprecated.length(); i++) {
                    UUID deprecated = UUID.fromString(arrDeprecated.getString(i));
                    Deprecated.add(deprecated);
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

    /**
     * Returns null only if building the JSON throws.
     */
    public JSONObject SerializeJSON()
    {
        try
        {
            JSONObject json = new JSONObject();

            JSONArray jTags = new JSONArray();
            for (UUID tag : Tags)
                jTags.put(tag.toString());

            JSONArray jDeprecated = new JSONArray();
            for (UUID deprecated : Deprecated)
                jDeprecated.put(deprecated.toString());

            JSONArray jOptions = new JSONArray();
            for (String option : Options)
                jOptions.put(option);

            json.put(JO_NAME, Name);
            json.put(JO_OPTIONS, jOptions);
            json.put(JO_TAGS, jTags);
            json.put(JO_DEPRECATED, jDeprecated);

            return json;
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
