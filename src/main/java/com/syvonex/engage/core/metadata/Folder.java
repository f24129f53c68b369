/*
 * Represents a folder with its tag groups and capability strings, built from JSON in either of two
 * layouts. parseJSONO reads the current layout, where tag_groups is an array, and SerializeJSON
 * writes that same layout back. parseV1JSONO reads the older layout, where tag_groups is an object
 * keyed by group UUID. The capability list drives the per-module submit and fetch checks.
 */
package com.syvonex.engage.core.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Folder
{
	/**
	 * Capabilities are matched with List.contains, so these strings must match the server values
	 * exactly, including case.
	 */
	public static final String CAP_HAZARD_READ = "Hazard Read";
	public static final String CAP_HAZARD_SUBMIT = "Hazard Submit";
	public static final String CAP_HAZARD_INVESTIGATE = "Hazard Investigate";
	public static final String CAP_INCIDENT_READ = "Read";
	public static final String CAP_INCIDENT_SUBMIT = "Submit";
	public static final String CAP_INCIDENT_INVESTIGATE = "Investigate";
	public static final String CAP_INCIDENT_EDIT = "Edit";

	private static final String JO_ID = "id";
	private static final String JO_NAME = "name";
	private static final String JO_TAG_GROUPS = "tag_groups";
	private static final String JO_CAPABILITIES = "capabilities";

	private UUID ID;
	private String Name;
	private final ArrayList<TagGroup> TagGroups = new ArrayList<>();
	private ArrayList<String> Capabilities = new ArrayList<>();

	public UUID getID()
	{
		return ID;
	}
	public String getName()
	{
		return Name;
	}
	public ArrayList<TagGroup> getTagGroups()
	{
		return TagGroups;
	}
	public ArrayList<String> getCapabilities()
	{
		return Capabilities;
	}

	public boolean parseJSONO(JSONObject object)
	{
		try
		{
			// All four keys must be present even when their values are null or empty; a missing
			// key fails the parse without changing any field.
			if (!object.has(JO_ID) || !object.has(JO_NAME) || !object.has(JO_TAG_GROUPS) || !object.has(JO_CAPABILITIES))
				return false;

			ID = UUID.fromString(object.getString(JO_ID));
			Name = object.getString(JO_NAME);
			Capabilities = new ArrayList<>();

			// getString on an array value yields its JSON text, so comparing it with "[]" skips an
			// empty array. A null value is skipped before getJSONArray could throw.
			if (object.has(JO_TAG_GROUPS) && !object.isNull(JO_TAG_GROUPS) && !object.getString(JO_TAG_GROUPS).equals("[]"))
			{
				JSONArray groupArray = object.getJSONArray(JO_TAG_GROUPS);
				TagGroup tagGroup;
				for (int i = 0; i < groupArray.length(); i++)
				{
					tagGroup = new TagGroup();
					// A group that fails to parse is dropped and the folder still succeeds, unlike
					// parseV1JSONO, where one bad group fails the whole folder.
					if (tagGroup.parseJSONO(groupArray.getJSONObject(i)))
						TagGroups.add(tagGroup);
				}
			}

			if (object.has(JO_CAPABILITIES) && !object.isNull(JO_CAPABILITIES) && !object.getString(JO_CAPABILITIES).equals("[]"))
			{
				JSONArray capabilityArray = object.getJSONArray(JO_CAPABILITIES);
				for (int i = 0; i < capabilityArray.length(); i++)
				{
					String capability = capabilityArray.getString(i);
					Capabilities.add(capability);
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Hazard folders need Submit or Investigate rights, and incident folders need Submit or Edit.
	 * Action and every other module ID always return true, so false comes only from a failed
	 * hazard or incident check.
	 */
	public boolean HasSubmitCapability(int moduleID)
	{
		boolean hasSubmit = false;

		switch (moduleID)
		{
			case Module.HAZARD:
				if (Capabilities != null && (Capabilities.contains(CAP_HAZARD_SUBMIT) || Capabilities.contains(CAP_HAZARD_INVESTIGATE)))
					return true;
				break;

			case Module.INCIDENT:
				if (Capabilities != null && (Capabilities.contains(CAP_INCIDENT_SUBMIT) || Capabilities.contains(CAP_INCIDENT_EDIT)))
					return true;
				break;

			case Module.ACTION:
				return true;

			default:
				return true;
		}

		return hasSubmit;
	}

	/**
	 * Mirrors HasSubmitCapability with read rights: hazard needs Read or Investigate, incident
	 * needs Read or Edit, and all other module IDs pass.
	 */
	public boolean HasFetchCapability(int moduleID)
	{
		boolean hasFetch = false;

		switch (moduleID)
		{
			case Module.HAZARD:
				if (Capabilities != null && (Capabilities.contains(CAP_HAZARD_READ) || Capabilities.contains(CAP_HAZARD_INVESTIGATE)))
					return true;
				break;

			case Module.INCIDENT:
				if (Capabilities != null && (Capabilities.contains(CAP_INCIDENT_READ) || Capabilities.contains(CAP_INCIDENT_EDIT)))
					return true;
				break;

			case Module.ACTION:
				return true;

			default:
				return true;
		}

		return hasFetch;
	}

	public JSONObject SerializeJSON()
	{
		JSONObject folderO = null;
		try
		{
			folderO = new JSONObject();
			JSONArray groupArray = new JSONArray();
			for (TagGroup group : TagGroups)
			{
				JSONObject groupO = group.SerializeJSON();
				// A group whose serialisation failed is left out of the array instead of failing
				// the whole folder.
				if (groupO != null)
				{
					groupArray.put(groupO);
				}
			}

			JSONArray capabilityArray = new JSONArray();
			for (String c : Capabilities)
				capabilityArray.put(c);

			folderO.put(JO_ID, ID);
			folderO.put(JO_NAME, Name);
			folderO.put(JO_TAG_GROUPS, groupArray);
			folderO.put(JO_CAPABILITIES, capabilityArray);
			return folderO;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			// Callers get null rather than a partial object when serialisation fails.
			return null;
		}
	}

	/**
	 * In the older layout, each group's ID comes from its key in the tag_groups object. The first
	 * group that fails to parse returns false, but groups added before it stay in TagGroups.
	 * Because tag_groups is read with getJSONObject, a null or array value there fails the parse.
	 */
	public boolean parseV1JSONO(JSONObject object)
	{
		try
		{
			if (!object.has(JO_ID) || !object.has(JO_NAME) || !object.has(JO_TAG_GROUPS) || !object.has(JO_CAPABILITIES))
				return false;

			ID = UUID.fromString(object.getString(JO_ID));
			Name = object.getString(JO_NAME);
			Capabilities = new ArrayList<>();

			JSONObject groupsO = object.getJSONObject(JO_TAG_GROUPS);
			Iterator groupIt = groupsO.keys();
			while (groupIt.hasNext())
			{
				String key = groupIt.next().toString();
				JSONObject groupO = groupsO.getJSONObject(key);
				TagGroup tagGroup = new TagGroup();
				if (tagGroup.parseV1JSONO(groupO))
				{
					// The key supplies the group's UUID, and a key that is not a valid UUID
					// throws, which fails the folder.
					tagGroup.setID(UUID.fromString(key));
					TagGroups.add(tagGroup);
				}
				else
					return false;
			}

			if (object.has(JO_CAPABILITIES) && !object.isNull(JO_CAPABILITIES) && !object.getString(JO_CAPABILITIES).equals("[]"))
			{
				JSONArray capabilityArray = object.getJSONArray(JO_CAPABILITIES);
				for (int i = 0; i < capabilityArray.length(); i++)
				{
					String capability = capabilityArray.getString(i);
					Capabilities.add(capability);
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return false;
		}

		return true;
	}
}
