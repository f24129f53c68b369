/*
 * Static entry point that sets up the app database and metadata, then runs bulk cache cleanup
 * across hazards, documents and attachments. initialize sets the static database, metadata and app
 * fields that deleteCapturedData and GetMetadata read, and it hands the open database to every
 * DAO. The folder and filter methods scan each cached hazard and document and delete the ones that
 * no longer belong, removing a document's attachment rows with it. Unsynced reports whether any
 * hazard, document or attachment still needs sending.
 */
package com.syvonex.engage.model;

import android.content.Context;

import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.metadata.Metadata;
import com.syvonex.engage.core.metadata.TagValueList;
import com.syvonex.engage.core.permissions.PermissionStoreImpl;
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl;
import com.syvonex.engage.modules.hazard.Hazard;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.UserPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DataProvider
{
	private static DatabaseHelper database;
	private static Metadata metadata;
	private static EngageApp engageApp;
	
	public static void initialize(Context context, UserPreferences prefs, EngageApp app)
	{
		engageApp = app;
		database = new DatabaseHelper(context.getApplicationContext());
		// Opening the writable database runs onCreate or onUpgrade as needed and passes the result
		// to each DAO, so this must come before the DAO calls below.
		database.initialize();
		
		// Build tag/value dictionary
		metadata = new Metadata(context, prefs);
		// Tag values are looked up for the user's language; a null result leaves the metadata's
		// tag values as they were.
		TagValueList tagValueList = metadata.RetrieveTagValues(prefs.getLanguage());
		if (null != tagValueList)
		{
			metadata.SetTagValues(tagValueList);
		}
		
		// Load modules 1 and 2
		com.syvonex.engage.core.metadata.Module module = metadata.RetrieveModule(1);
		if (null != module)
		{
			metadata.SetModule(module);
		}
		module = metadata.RetrieveModule(2);
		if(null != module) 
		{
			metadata.SetModule(module);
		}
		// Documents are sorted using the hazard sort preferences.
		HazardDAO.getInstance().setSort(prefs.getSortByHazards(), prefs.getSortOrderHazards());
		DocumentDAO.getInstance().setSort(prefs.getSortByHazards(), prefs.getSortOrderHazards());
	}

	public static void deleteCapturedData()
	{
		// Clears the captured tables first, then the person store and the cached person details
		// and permissions.
		database.dropCreateCapturedData();
		
		engageApp.getPersonStore().deleteCapturedData();
		
		// Delete cache of person details and their permissions
		PersonRepositoryImpl.getInstance().deleteAll();
		PermissionStoreImpl.getInstance().deleteAll();
	}

	
	public static Metadata GetMetadata()
	{
		return metadata;
	}
	
	public static Set<String> getDocTypes(String headModule)
	{
		return FormStoreSQL.getInstance().getDocTypes(headModule);
	}
	
	public static Set<String> getAllDoctypes()
	{
		Set<String> allDoctypes = new HashSet<String>();
		allDoctypes.addAll(DataProvider.getDocTypes("incident"));
		allDoctypes.addAll(DataProvider.getDocTypes("ptw"));

		return allDoctypes;
	}
	
	// Drop cached hazards/documents outside the new folder list unless uploads are pending
	public static void FetchFoldersChanged(ArrayList<UUID> folderIDList)
	{
		// Only items with no queue status are dropped, so anything still queued stays even when
		// its folder is no longer in the list.
		for (Hazard hazard : HazardDAO.getInstance().fetchAll(EffectiveDAO.SORT_BY_DATE_REPORTED, EffectiveDAO.SORT_ORDER_DESCENDING))
			if (!folderIDList.contains(hazard.getFolder()) && hazard.isQStatusNone())
				hazard.deleteLocal();
		for (Document document : DocumentDAO.getInstance().fetch(getAllDoctypes()))
			if (!folderIDList.contains(document.getFolder()) && document.getQueueStatus() == QueueStatus.None)
			{
				DocumentDAO.getInstance().delete(document);
				// The document row and its attachment rows, matched by owner_uuid, are deleted
				// together.
				AttachmentDAO.getInstance().deleteForDocument(document.getUUID());
			}
	}
	
	public static void FetchFilterChanged()
	{
		// Unlike the folder change, closed hazards and documents are dropped whatever their queue
		// status.
		for (Hazard hazard : HazardDAO.getInstance().fetchAll(EffectiveDAO.SORT_BY_DATE_REPORTED, EffectiveDAO.SORT_ORDER_DESCENDING))
			if (hazard.isClosed())
			{
				hazard.deleteLocal();
			}
		for (Document document : DocumentDAO.getInstance().fetch(getAllDoctypes()))
			if (document.isClosed())
			{
				DocumentDAO.getInstance().delete(document);
				AttachmentDAO.getInstance().deleteForDocument(document.getUUID());
			}
	}
	
	public static boolean Unsynced()
	{
		// Returns as soon as one item needs submission or its sync wait has expired; attachments
		// are checked last.
		for (Hazard hazard : HazardDAO.getInstance().fetchAll(EffectiveDAO.SORT_BY_DATE_REPORTED, EffectiveDAO.SORT_ORDER_DESCENDING))
			if (hazard.needsSubmision() || hazard.hasSyncWaitingTimeoutExpired())
				return true;
		for (Document document : DocumentDAO.getInstance().fetch(getAllDoctypes()))
			if (document.needsSubmision() || document.hasSyncWaitingTimeoutExpired())
				return true;
		// fetchForUpload picks rows in an upload status, or with a local path and no remote path.
		List<Attachment> attachments = AttachmentDAO.getInstance().fetchForUpload();
		
		// An empty list means no attachment is waiting to be uploaded.
		return (attachments != null && attachments.size() > 0) ? true : false;
	}
}
