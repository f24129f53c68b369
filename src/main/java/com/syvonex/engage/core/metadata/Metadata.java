/*
 * Keeps metadata in memory: one TagValueList that maps tag IDs to display text, plus a list of
 * Modules, each containing folders, tag groups and tag types. One read-write lock guards both.
 * Setters take the write lock and queries take the read lock, while the private *Internal helpers
 * take no lock and rely on the caller already holding one. Store methods write app-private files
 * named by language or module ID. Retrieve methods read those files, fall back to the legacy
 * single metadata.json file, and only return the result, which the caller must then pass to
 * SetTagValues or SetModule.
 */
package com.syvonex.engage.core.metadata;

import android.content.Context;

import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.Tag;
import com.syvonex.engage.view.UserPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class Metadata implements TagProvider, MetadataStore
{
	/**
	 * IsKnownTag accepts this ID without looking it up.
	 */
	public static final UUID SENTINEL_TAG = UUID.fromString("36ab24a2-de4a-a2a3-6e13-3608e22d9ec3");
	private static final String JO_MODULES = "modules";

	private Context context;
	private TagValueList TagValueList;
	private ArrayList<Module> Modules;
	private ReentrantReadWriteLock lock;
	private UserPreferences prefs;

	public Metadata(Context _context, UserPreferences _prefs)
	{
		context = _context;
	    prefs = _prefs;
		lock = new ReentrantReadWriteLock();
		TagValueList = new TagValueList();
		Modules = new ArrayList<Module>();
	}
	
	public void SetTagValues(TagValueList _tagValueList)
	{
		lock.writeLock().lock();
        // Replaces the whole list reference, so readers see either the old list or the new one,
        // never a mix.
        TagValueList = _tagValueList;
		lock.writeLock().unlock();
	}


	public void SetModule(Module module)
	{
		lock.writeLock().lock();

		Module oldModule = null;
		// Any module with the same ID is removed before the new one is added. Since this is the
		// only place modules are added, the list holds at most one module per ID.
		for (Module m : Modules)
		{
			if (m != null && m.getID() == module.getID())
				oldModule = m;
		}

		if (oldModule != null)
			Modules.remove(oldModule);

		Modules.add(module);
        lock.writeLock().unlock();
    }

    public boolean StoreTagValues()
    {
		// A read lock is enough here because saving only reads shared state.
		lock.readLock().lock();

		boolean success = false;
        try
        {
            byte[] tagValBuf = TagValueList.SerializeJSON();
            if (tagValBuf != null)
            {
                // For language "en" this writes "tagvalues_en.json"; MODE_PRIVATE replaces any
                // earlier file of that name.
                try (FileOutputStream fos = context.openFileOutput("tagvalues_" + TagValueList.getLang() + ".json", Context.MODE_PRIVATE))
                {
                    fos.write(tagValBuf);
                }
                success = true;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

		lock.readLock().unlock();

		return success;
    }

    public TagValueList RetrieveTagValues(String lang)
    {
        // Takes no lock because it reads no shared field. A missing file throws and is caught, and
        // an empty or unparsable file falls through. In every such case the legacy file is tried
        // next, and null is returned when that fails too.
        try (FileInputStream fis = context.openFileInput("tagvalues_" + lang + ".json"))
        {
            int size = fis.available();
            if (size > 0)
            {
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();

                TagValueList tagValueList = new TagValueList();
                JSONObject metaO = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
                if (tagValueList.parseJSONO(metaO))
                    return tagValueList;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

		return retrieveV1TagValues(lang);
    }

    public boolean StoreModule(int moduleID)
    {
		lock.readLock().lock();

		boolean success = false;
        try
        {
            Module module = getModuleInternal(moduleID);

            if (module != null)
            {
                byte[] moduleBuf = module.SerializeJSON();
                if (moduleBuf != null)
                {
                    // Module 2, for example, is saved as "module_2.json" and read back by
                    // RetrieveModule.
                    try (FileOutputStream fos = context.openFileOutput("module_" + moduleID + ".json", Context.MODE_PRIVATE))
                    {
                        fos.write(moduleBuf);
                    }
					success = true;
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

		lock.readLock().unlock();

		return success;
    }

    public Module RetrieveModule(int moduleID)
    {
        try (FileInputStream fis = context.openFileInput("module_" + moduleID + ".json"))
        {
            int size = fis.available();
            if (size > 0)
            {
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();

                Module module = new Module();
                JSONObject metaO = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
                if (module.parseJSONO(metaO))
                    return module;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return retrieveV1Module(moduleID);
    }

    /**
     * Hazard and incident modules need at least one submittable folder, while every other module
     * ID reports true.
     */
    public boolean HasSubmitCapability(int moduleID)
    {
        switch (moduleID)
        {
            case Module.HAZARD:
            case Module.INCIDENT:
                ArrayList<FolderEntry> folderEntries = GetSubmittableFolderEntries(moduleID);
                return folderEntries.size() > 0;
            case Module.ACTION:
                return true;
        }

        return true;
    }

    /**
     * Scans every module with a matching ID and lists its folders that pass
     * Folder.HasSubmitCapability, giving each folder's UUID as a string.
     */
    public ArrayList<FolderEntry> GetSubmittableFolderEntries(int moduleID)
    {
		lock.readLock().lock();

		ArrayList<FolderEntry> entries = new ArrayList<>();
        if (Modules == null || Modules.size() == 0)
        {
			lock.readLock().unlock();
			return entries;
        }

        for (Module module : Modules)
        {
            if (module == null || module.getID() != moduleID)
                continue;

            if (module.getFolders() == null)
                continue;

            for (Folder folder : module.getFolders())
            {
                if (folder != null && folder.HasSubmitCapability(moduleID))
                    entries.add(new FolderEntry(folder.getName(), folder.getID().toString()));
            }
        }

		lock.readLock().unlock();
		return entries;
    }

    public ArrayList<Tag> GetSubmittableFolderEntriesAsTagsForIncident()
	{
		return GetSubmittableFolderEntriesAsTags(Module.INCIDENT);
	}

    public ArrayList<Tag> GetSubmittableFolderEntriesAsTags(int moduleID)
	{
		ArrayList<FolderEntry> entries = GetSubmittableFolderEntries(moduleID);
		ArrayList<Tag> tags = new ArrayList<>();
		for (FolderEntry entry : entries)
			tags.add(new Tag(entry.getID(), entry.getName()));

		return tags;
	}

    public ArrayList<FolderEntry> GetFetchableFolderEntries(int moduleID)
    {
		lock.readLock().lock();

        ArrayList<FolderEntry> entries = new ArrayList<>();
        if (Modules == null || Modules.size() == 0)
        {
			lock.readLock().unlock();
			return entries;
        }

        for (Module module : Modules)
        {
            if (module == null || module.getID() != moduleID)
                continue;

            if (module.getFolders() == null)
                continue;

            for (Folder folder : module.getFolders())
            {
                // Folders that allow only submitting are listed as fetchable too.
                if (folder != null && (folder.HasFetchCapability(moduleID) || folder.HasSubmitCapability(moduleID)))
                    entries.add(new FolderEntry(folder.getName(), folder.getID().toString()));
            }
        }

		lock.readLock().unlock();
		return entries;
    }

    public long GetValuesRevision()
	{
		lock.readLock().lock();
		long revision = TagValueList.getRevision();
		lock.readLock().unlock();

		return revision;
	}

	/**
	 * Checks exact membership of one capability string, without the module-specific mapping that
	 * Folder.HasSubmitCapability applies.
	 */
	public boolean HasCapability(String capability, int moduleID, UUID folderID)
	{
		lock.readLock().lock();

		boolean hasCapability = false;
		Folder folder = getFolderInternal(moduleID, folderID);
		if (folder == null || folder.getCapabilities() == null)
		{
			lock.readLock().unlock();
			return false;
		}

		if (folder.getCapabilities().contains(capability))
			hasCapability = true;

		lock.readLock().unlock();

		return hasCapability;
	}

	public ArrayList<Tag> GetTags(int moduleID, UUID folderID, UUID groupID, String tagType)
	{
		lock.readLock().lock();

		ArrayList<Tag> tags = new ArrayList<>();
		TagType tt = getTagTypeInternal(moduleID, folderID, groupID, tagType);
		if (tt == null)
		{
			lock.readLock().unlock();
			return tags;
		}

		String tag_val;
		for (UUID id : tt.getTags())
		{
			tag_val = getTagValueInternal(id);
			// Tags with no display value, or an empty one, in the current TagValueList are left
			// out.
			if (tag_val != null && !tag_val.equals(""))
				tags.add(new Tag(id.toString(), tag_val));
		}

		lock.readLock().unlock();
		return tags;
	}

	public ArrayList<Tag> GetTagGroupTags(int moduleID, UUID folderID)
	{
		lock.readLock().lock();

		ArrayList<Tag> tags = new ArrayList<>();
		Folder folder = getFolderInternal(moduleID, folderID);
		if (folder == null)
		{
			lock.readLock().unlock();
			return tags;
		}

		for (TagGroup tg : folder.getTagGroups())
		{
			// The group whose ID is Constants.DEFAULT_UUID is never offered as a tag.
			if (tg == null || tg.getID().equals(Constants.DEFAULT_UUID))
				continue;

			String tag_val = getTagValueInternal(tg.getID());
			if (tag_val != null && !tag_val.equals(""))
				tags.add(new Tag(tg.getID().toString(), tag_val));
		}

		lock.readLock().unlock();
		return tags;
	}

	public String GetTagValue(UUID id)
	{
		lock.readLock().lock();

		String displayVal = getTagValueInternal(id);
		lock.readLock().unlock();

		// An unknown ID yields "", never null.
		return (displayVal == null) ? "" : displayVal;
	}

	@Override
	public boolean IsKnownTag(UUID tagID)
	{
		// The sentinel is checked before taking the lock. Unlike GetTags, a tag with an empty
		// display value still counts as known, because only null means unknown.
		if (tagID.equals(SENTINEL_TAG))
			return true;

		lock.readLock().lock();
		boolean found = false;
		String displayVal = getTagValueInternal(tagID);
		if (displayVal != null)
			found = true;

		lock.readLock().unlock();

		return found;
	}

	/**
	 * Null or empty IDs are skipped, and a malformed UUID counts as unknown. The loop stops at the
	 * first unknown ID, and an empty list returns true.
	 */
	public boolean IsKnownTag(List<String> tagIDs)
	{
		boolean allValid = true;

		for(String tagID : tagIDs)
		{
			if (tagID == null || tagID.isEmpty())
				continue;

			try
			{
				if (!IsKnownTag(UUID.fromString(tagID)))
					allValid = false;
			}
			catch(Exception e)
			{
				allValid = false;
			}

			if (!allValid)
				break;
		}

		return allValid;
	}

	public String GetFolderName(int moduleID, UUID folderID)
	{
		lock.readLock().lock();

		String name = "";
		Folder folder = getFolderInternal(moduleID, folderID);
		if (folder != null && folder.getName() != null)
			name = folder.getName();

		lock.readLock().unlock();
		return name;
	}

	public boolean HasTagTypeOption(int moduleID, UUID folderID, UUID tagGroupID, String tagType, String searchOption)
	{
		lock.readLock().lock();
		boolean success = false;
		TagType tt = getTagTypeInternal(moduleID, folderID, tagGroupID, tagType);

		if (tt != null && tt.getOptions() != null)
		{
			for (String option : tt.getOptions())
			{
				// Options match case-insensitively.
				if (option.equalsIgnoreCase(searchOption))
				{
					success = true;
					break;
				}
			}
		}

		lock.readLock().unlock();
		return success;
	}

	/**
	 * Like the other *Internal helpers, this takes no lock, so it must be called with the read or
	 * write lock held.
	 */
	private Module getModuleInternal(int moduleID)
	{
		if (Modules == null || Modules.size() == 0)
			return null;

		for (Module module : Modules)
		{
			if (module != null && module.getID() == moduleID)
				return module;
		}

		return null;
	}

    private Folder getFolderInternal(int moduleID, UUID folderID)
    {
		Module module = getModuleInternal(moduleID);
        if (module == null)
            return null;

        // getFolders is iterated without a null check, unlike the public folder scans.
        for (Folder folder : module.getFolders())
        {
            if (folder != null && folder.getID().equals(folderID))
                return folder;
        }

        return null;
    }

    private TagGroup getTagGroupInternal(int moduleID, UUID folderID, UUID tagGroupID)
    {
        Folder folder = getFolderInternal(moduleID, folderID);
        if (folder == null)
            return null;

        for (TagGroup group : folder.getTagGroups())
        {
            if (group != null && group.getID().equals(tagGroupID))
                return group;
        }

        return null;
    }

	private TagType getTagTypeInternal(int moduleID, UUID folderID, UUID tagGroupID, String name)
	{
		TagGroup tagGroup = getTagGroupInternal(moduleID, folderID, tagGroupID);

		if (tagGroup == null)
			return null;

		for (TagType tagType : tagGroup.getTagTypes())
		{
			if (tagType != null && tagType.getName().equals(name))
				return tagType;
		}

		return null;
	}

	private String getTagValueInternal(UUID id)
	{
		if (TagValueList.TagValues() == null || TagValueList.TagValues().size() == 0)
			return null;

		// Linear scan in which the first matching ID wins.
		for (TagValue tv : TagValueList.TagValues())
		{
			if (tv != null && tv.getID().equals(id))
				return tv.getDisplayValue();
		}

		return null;
	}

	/**
	 * Legacy fallback that reads tag values from the single metadata.json file. An empty file, a
	 * parse failure or any exception returns null, and exceptions are swallowed without logging.
	 */
	private TagValueList retrieveV1TagValues(String lang)
	{
		try (FileInputStream fis = context.openFileInput("metadata.json"))
		{
			int size;
			size = fis.available();
			if (size == 0)
				return null;

			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			TagValueList tagValueList = new TagValueList();
			JSONObject metaO = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
			if (tagValueList.parseV1JSONO(metaO))
				return tagValueList;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	private Module retrieveV1Module(int moduleID)
	{
		try (FileInputStream fis = context.openFileInput("metadata.json"))
		{
			int size;
			size = fis.available();
			if (size == 0)
				return null;

			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();

			JSONObject metaO = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
			if (metaO.has(JO_MODULES) && !metaO.isNull(JO_MODULES))
			{
				JSONArray moduleArray = metaO.getJSONArray(JO_MODULES);
				for (int i = 0; i < moduleArray.length(); i++)
				{
					Module module = new Module();
					// The first module in the legacy array that parses and has the requested ID is
					// returned, and the rest are not parsed.
					if (module.parseV1JSONO(moduleArray.getJSONObject(i)) && (module.getID() == moduleID))
							return module;
				}
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Stored in user preferences outside the lock, since it is not part of the guarded state.
	 */
	public void SetLastMetaFP(String fp)
	{
		prefs.SetLastMetaFP(fp);
	}

	@Override
	public String GetLastMetaFP() {
		return prefs.GetLastMetaFP();
	}
}
