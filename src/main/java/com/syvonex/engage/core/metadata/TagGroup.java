/*
 * Groups tag types under a UUID, read from server JSON and written back as a JSONObject.
 * parseJSONO reads the current format: an id plus a tag_types array whose entries are parsed by
 * TagType. parseV1JSONO builds tag types from an older tags object keyed by type name. Both
 * parsers append to the existing TagTypes list instead of replacing it.
 */
package com.syvonex.engage.core.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagGroup {

    private static final String JO_ID = "id";
    private static final String JO_TAGS = "tags";
    private static final String JO_TAG_TYPES = "tag_types";

    private UUID ID;
    private ArrayList<TagType> TagTypes = new ArrayList<>();


    public ArrayList<TagType> getTagTypes() {
        return TagTypes;
    }

    public UUID getID() {
        return ID;
    }

    public void setID(UUID ID) {
        this.ID = ID;
    }

    public boolean parseJSONO(JSONObject jsonObject) {
        boolean result = false;
        try
        {
            // Only presence is checked here; an id that is not a valid UUID makes the parse below
            // throw, which returns false.
            result = (jsonObject.has(JO_ID) && jsonObject.has(JO_TAG_TYPES));
            if (result)
            {
                ID = UUID.fromString(jsonObject.getString(JO_ID));
                if (jsonObject.has(JO_TAG_TYPES) && !jsonObject.isNull(JO_TAG_TYPES) && !jsonObject.getString(JO_TAG_TYPES).equals("[]"))
                {
                    JSONArray arrTagType = jsonObject.getJSONArray(JO_TAG_TYPES);
                    for (int i = 0; i < arrTagType.length(); i++)
                    {
                        TagType tagType = new TagType();

                        // A tag type that fails to parse, such as one without a name, is dropped.
                        if (tagType.parseJSONO(arrTagType.getJSONObject(i)))
                            TagTypes.add(tagType);
                    }
                }
            }
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null if serialisation throws; tag types that serialise to null are left out.
     */
    public JSONObject SerializeJSON()
    {
        try
        {
            JSONObject json = new JSONObject();

            JSONArray jTagTypes = new JSONArray();
            for (TagType tagType : TagTypes)
            {
                JSONObject jTagType = tagType.SerializeJSON();
                if (jTagType != null)
                    jTagTypes.put(jTagType);
            }

            json.put(JO_ID, ID);
            json.put(JO_TAG_TYPES, jTagTypes);

            return json;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    public boolean parseV1JSONO(JSONObject jsonObject)
    {
        try
        {
            // V1 groups carry no id, so ID stays unset on this path.
            if (!jsonObject.has(JO_TAGS))
                return false;

            JSONObject tags = jsonObject.getJSONObject(JO_TAGS);
            Iterator<String> keys = tags.keys();


            while(keys.hasNext())
            {
                String key = keys.next();
                // Each key is a type name mapped to an array of tag UUID strings; one bad UUID
                // aborts the whole parse with false, though types already added stay in the list.
                JSONArray jGroupTags = tags.getJSONArray(key);
                ArrayList<UUID> groupTags = new ArrayList<>();

                for (int j = 0; j < jGroupTags.length(); j++)
                    groupTags.add(UUID.fromString(jGroupTags.getString(j)));

                TagType tagType = new TagType();
                tagType.setName(key);
                tagType.setTags(groupTags);

                // Example: {"tags":{"Notes":[]}} yields a type named Notes with no tags and the
                // single option free_text.
                if (tagType.getTags().size() == 0)
                {
                    ArrayList<String> options = new ArrayList<>();
                    options.add("free_text");
                    tagType.setOptions(options);
                }
                TagTypes.add(tagType);
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
