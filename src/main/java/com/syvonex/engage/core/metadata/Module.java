/*
 * Holds one metadata module's ID, revision and folders, filled from a server JSON object and
 * written back as UTF-8 JSON bytes. parseJSONO reads the current format, which must carry id,
 * revision and folders. parseV1JSONO reads the older format, which has no revision. Each folder is
 * parsed by Folder's matching method and kept only if that parse succeeds.
 */
package com.syvonex.engage.core.metadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Module {

    public static final int HAZARD	= 1;
    public static final int INCIDENT	= 2;
    public static final int ACTION	= 3;
    public static final int PTW = 7;
    private static final String JO_REVISION = "revision";
    private static final String JO_ID = "id";
    private static final String JO_FOLDERS = "folders";

    /**
     * Replaced with a new list on each successful parse, and null until then.
     */
    private ArrayList<Folder> Folders;
    private int ID;
    private long Revision;


    public int getID() {
        return ID;
    }

    public ArrayList<Folder> getFolders()
    {
        return Folders;
    }

    public boolean parseJSONO(JSONObject jsonObject) {
        boolean result;
        try
        {
            // Folders must be present but may be null; id and revision must be present and
            // non-null.
            result = (jsonObject.has(JO_ID) && !jsonObject.isNull(JO_ID) &&
                      jsonObject.has(JO_REVISION) && !jsonObject.isNull(JO_REVISION) &&
                      jsonObject.has(JO_FOLDERS));

            if (result)
            {
                ID = jsonObject.getInt(JO_ID);
                Revision = jsonObject.getLong(JO_REVISION);
                Folders = new ArrayList<>();

                // A null folders value, or one whose text reads [], leaves the list empty instead
                // of being parsed.
                if (jsonObject.has(JO_FOLDERS) && !jsonObject.isNull(JO_FOLDERS) && !(jsonObject.getString(JO_FOLDERS).equals("[]")))
                {
                    JSONArray arrFolders = jsonObject.getJSONArray(JO_FOLDERS);
                    for (int i = 0; i < arrFolders.length(); i++)
                    {
                        Folder folder = new Folder();

                        // A folder that fails to parse is skipped rather than failing the whole
                        // module.
                        if (folder.parseJSONO(arrFolders.getJSONObject(i)))
                            Folders.add(folder);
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
     * Same steps as parseJSONO, but only id and folders are required and the revision is fixed at
     * 0.
     */
    public boolean parseV1JSONO(JSONObject jsonObject) {
        boolean result = false;
        try
        {
            //V1 metadata does not contain a revision, so it is set to 0
            result =  ((jsonObject.has(JO_ID) && !jsonObject.isNull(JO_ID)) && jsonObject.has(JO_FOLDERS));

            if (result)
            {
                ID = jsonObject.getInt(JO_ID);
                Revision = 0;
                Folders = new ArrayList<>();

                if (jsonObject.has(JO_FOLDERS) && !jsonObject.isNull(JO_FOLDERS) && !(jsonObject.getString(JO_FOLDERS).equals("[]")))
                {
                    JSONArray arrFolders = jsonObject.getJSONArray(JO_FOLDERS);
                    for (int i = 0; i < arrFolders.length(); i++)
                    {
                        Folder folder = new Folder();
                        if (folder.parseV1JSONO(arrFolders.getJSONObject(i)))
                            Folders.add(folder);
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
     * Returns null if serialisation throws, for example when no parse has filled the folder list;
     * folders whose own serialisation returns null are left out.
     */
    public byte[] SerializeJSON()
    {
        try
        {
            JSONObject json = new JSONObject();

            JSONArray jForms = new JSONArray();
            for (Folder folder : Folders)
            {
                JSONObject jo = folder.SerializeJSON();
                if (jo != null)
                    jForms.put(jo);
            }
            json.put(JO_FOLDERS, jForms);

            json.put(JO_REVISION, Revision);
            json.put(JO_ID, ID);

            return json.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
