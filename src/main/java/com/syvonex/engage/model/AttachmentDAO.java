package com.syvonex.engage.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

/**
 * Single shared DAO over the "attachments" table; column_names and column_types are parallel
 * arrays, and every index used below (0 uuid to 8 retries) depends on this order.
 */
public class AttachmentDAO extends EffectiveDAO implements AttachmentStore
{
	private static AttachmentDAO singleton = new AttachmentDAO();
	
	
	private AttachmentDAO()
	{
		table_name  = "attachments";
		primary_key = "uuid";
		// Cursor reads in newAttachment use these positions, so a column added or moved here must
		// be matched there and in upgradeTable.
		column_names = new String[]{primary_key, "owner_uuid", "mime_type", "local_path", "remote_path", "file_size", 
																		"status", "timestamp", "retries"};
		column_types = new String[]{"TEXT",			 "TEXT",         "TEXT",     "TEXT",       "TEXT",				"INTEGER", 
																	  "INTEGER", "INTEGER", "INTEGER"};
	}
	
	public static  AttachmentDAO getInstance()
	{
		return singleton;
	}

	/**
	 * Writes uuid, owner, mime type, size and status only; local_path and remote_path are not set,
	 * and timestamp and retries are reset to 0 on every call.
	 */
	long replace(Attachment att)
	{
		ContentValues values = new ContentValues();
		values.put(column_names[0],  att.getUUID().toString());
		values.put(column_names[1],  att.getOwnerUUID().toString());
		values.put(column_names[2],  att.getMimeType());
		values.put(column_names[5],  att.getFileSize());
		values.put(column_names[6],  att.getStatus().toValue());
		values.put(column_names[7],  0);
		values.put(column_names[8],  0);
		
		// SQLite REPLACE deletes any row with the same uuid first, so a rewrite also drops that
		// row's stored paths and retry count.
		return database.replace(table_name, null, values);
	}

	private long delete(Attachment att)
	{
		String where = column_names[0] + "=?";
		String[] whereArgs = { att.getUUID().toString() };
		return database.delete(table_name, where, whereArgs);
	}
	
	public ArrayList<Attachment> fetchForUpload()
	{
		// Selects rows whose status marks them for upload, or legacy rows with a non-empty local
		// path but an empty remote path.
		String where = column_names[6] + " IN (?,?,?) OR (" + 
				column_names[3] + "!=? AND " + 
				column_names[4] + "=?)";
		// Five placeholders: three status values followed by two empty strings for the path tests;
		// order must match the where clause.
		String[] whereArgs = { String.valueOf(Attachment.Status.ReadyForUpload.toValue()), 
				String.valueOf(Attachment.Status.UploadPending.toValue()), 
				String.valueOf(Attachment.Status.UploadFailed.toValue()), 
				"", ""};
		return fetchAttachments(where, whereArgs);
	}
	
	public ArrayList<Attachment> fetchForDownload()
	{
		// Mirror of fetchForUpload: download statuses, or an empty local path with a non-empty
		// remote path.
		String where = column_names[6] + " IN (?,?,?) OR (" + 
				column_names[3] + "=? AND " + 
				column_names[4] + "!=?)";
		String[] whereArgs = { String.valueOf(Attachment.Status.ReadyForDownload.toValue()), 
													 String.valueOf(Attachment.Status.DownloadPending.toValue()), 
													 String.valueOf(Attachment.Status.DownloadFailed.toValue()), 
													 "", ""};
		return fetchAttachments(where, whereArgs);
	}
	
	public ArrayList<Attachment> fetchForDocument(UUID owner_uuid)
	{
		ArrayList<Attachment> atts = new ArrayList<Attachment>();
		
		fetchAssociated(owner_uuid, atts);
		return atts;
	}
	
	/**
	 * Returns null when the cursor is null or no row has this uuid.
	 */
	public Attachment fetchOne(String uuid)
	{
		String where = column_names[0] + "=?";
		String[] whereArgs = { uuid };
		// Passing null columns selects every table column, which newAttachment reads by position.
		Cursor cursor = database.query(table_name, null, where, whereArgs, null, null, null);
		Attachment att = null;
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				att = newAttachment(cursor);
			cursor.close();
		}
		return att;
	}
	
	private ArrayList<Attachment> fetchAttachments(String where, String[] whereArgs)
	{
		ArrayList<Attachment> atts = new ArrayList<Attachment>();
		Cursor cursor = null;
		
		// Query failures are logged and leave the result list empty
		try
		{
		cursor = database.query(table_name, column_names, where, whereArgs, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{	
					// newAttachment may write a status update back to the row while this cursor is
					// still open.
					atts.add(newAttachment(cursor));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		}
		catch (Exception e) { e.printStackTrace(); }
		return atts;
	}

	/**
	 * Adds attachments associated with the input UUID to a List. 
	 * 
	 * NB: Does NOT update local database. To save updates use saveAssociated().
	 * 
	 * @param owner_uuid The UUID of the owning document.
	 * @param atts The list the attachments are added to.
	 * @return The number of attachments added.
	 */
	public long fetchAssociated(UUID owner_uuid, List<Attachment> atts)
	{
		String where = column_names[1] + "=?";
		String[] whereArgs = { owner_uuid.toString() };
		long rowCount = 0;
		// Unlike fetchAttachments, query errors propagate to the caller; a null owner_uuid throws
		// before the query.
		Cursor cursor = database.query(table_name, column_names, where, whereArgs, null, null, null);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					atts.add(newAttachment(cursor));
					++rowCount;
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		return rowCount;
	}	
	
	/**
	 * Saves the given attachments of a document. Local attachments of the document that are not 
	 * in the given list are deleted.
	 * 
	 * @param ownerUUID The UUID of the document owning the attachments.
	 * @param platformAttachments List of Attachment objects to be saved.
	 */
	public void saveAssociated(UUID ownerUUID, List<Attachment> platformAttachments)
	{
		// Find attachments to be deleted by matching the given list against local
		List<Attachment> localAttachments = new ArrayList<Attachment>();
		fetchAssociated(ownerUUID, localAttachments);
		
		// Quadratic uuid match; deletes happen before the replaces below so a remaining uuid is
		// rewritten, not removed.
		for (Attachment local : localAttachments)
		{
			boolean isObsolete = true;
			
			for (Attachment platform : platformAttachments)
				if (local.getUUID().equals(platform.getUUID()))
				{
					isObsolete = false;
					break;
				}
			if (isObsolete)
				delete(local);
		}
		
		// Write given attachments to local database
		for (Attachment platform : platformAttachments)
			replace(platform);
	}
	
	public void deleteAssociated(List<Attachment> atts)
	{
		for (Attachment att : atts)
			delete(att);
	}
	
/**
 * Save the attachments of a document to the local database. Local attachments missing from the 
 * map are deleted and attachments not yet stored are added.
 * @param owner_uuid UUID of the document
 * @param attMap Attachment entries of the document
 */
	public void saveForDocument(UUID owner_uuid, Map<String, Object> attMap)
	{
		// Entries converted from the map start as AwaitingUpload; only uuids not already stored
		// are written, existing rows keep their state.
		List<Attachment> fromMap = Attachment.getAsList(owner_uuid, attMap, Attachment.Status.AwaitingUpload);
		ArrayList<Attachment> local = new ArrayList<Attachment>();
		
		fetchAssociated(owner_uuid, local);
		// The order matters: obsolete rows go first, then the missing ones are added.
		deleteAssociated(getNoMatch(local,     fromMap));
		for (Attachment att : getNoMatch(fromMap, local))
			replace(att);
	}

	/**
	 * Returns elements of candidates whose uuid appears nowhere in comparison, e.g. local {A,B}
	 * against {B,C} gives [A].
	 */
	private List<Attachment> getNoMatch(List<Attachment> candidates, List<Attachment> comparison)
	{
		List<Attachment> _return = new ArrayList<Attachment>();
		
		for (Attachment left : candidates)
		{
			boolean hasmatch = false;
			
			for (Attachment right : comparison)
				if (left.getUUID().equals(right.getUUID()))
				{
					hasmatch = true;
					break;
				}
			if (!hasmatch)
				_return.add(left);
		}
		return _return;
	}
	/**
	 * Create an Attachment object from a cursor over the columns:
	 *   uuid, owner_uuid, mime_type, local_path, remote_path, file_size, status, timestamp, retries
	 * @param cursor The input cursor.
	 * @return The Attachment.
	 */
	private Attachment newAttachment(Cursor cursor)
	{
		Attachment att = new Attachment(UUID.fromString(cursor.getString(0)), UUID.fromString(cursor.getString(1)), 
																		cursor.getString(2), cursor.getLong(5), 
																		Attachment.Status.fromValue(cursor.getInt(6)), 
																		cursor.getLong(7), cursor.getInt(8));
		
		// Rows without a current status get one derived from the local and remote paths
		if (att.getStatus().toValue() < Attachment.Status.AwaitingUpload.toValue())
		{
			String localPath = cursor.getString(3);
			String remotePath = cursor.getString(4);
			Attachment.Status newStatus = Attachment.Status.DownloadDone;
			
			// No local path and a remote path gives ReadyForDownload; local without remote gives
			// ReadyForUpload; otherwise DownloadDone.
			if ( localPath  != null && localPath .length() != 0 ||
					 remotePath == null || remotePath .length()     <= 0)
			{
				if ( (remotePath == null || remotePath.length() == 0) &&
				     localPath  != null	&& localPath.length()>  0)
					newStatus = Attachment.Status.ReadyForUpload;
			}
			else 
				newStatus = Attachment.Status.ReadyForDownload;
			
			// The returned object keeps the old status; only the stored row gets the derived one.
			setStatus(cursor.getString(0), newStatus);
		}
		return att;
	}

	public long setStatus(String uuid, Attachment.Status status)
	{
		// Returns -1 for a missing uuid, otherwise the number of rows updated.
		if (uuid == null || uuid.length() == 0)
			return -1;
		else
		{
		ContentValues values = new ContentValues();
		
		values.put(column_names[6], status.toValue());
		// Each status change refreshes the timestamp column.
		values.put(column_names[7], System.currentTimeMillis());
		String where = primary_key + "=?";
		String[] whereArgs = { uuid };
		return database.update(table_name, values, where, whereArgs);
		}
	}
	
	/**
	 * Leaves status and timestamp unchanged.
	 */
	public long setRetries(String uuid, int nRetries)
	{
		if (uuid == null || uuid.length() == 0)
			return -1;
		else
		{
		ContentValues values = new ContentValues();
		
		values.put(column_names[8], nRetries);
		String where = primary_key + "=?";
		String[] whereArgs = { uuid };
		return database.update(table_name, values, where, whereArgs);
		}
	}
	
	// Remove attachments from cache when a document is dropped
	public void deleteForDocument(UUID owner_uuid)
	{
		String where = column_names[1] + "=?";
		String[] whereArgs = { owner_uuid.toString() };
		database.delete(table_name, where, whereArgs);
	}
	
	public void updateForDocument(UUID ownerUUID, SortedMap<String, Object> attMap, Attachment.Status defaultStatus)
	{
		ArrayList<Attachment> localAttachments = new ArrayList<Attachment>();
		fetchAssociated(ownerUUID, localAttachments);
		deleteNonReferenced(localAttachments, attMap);
		updateReferenced(ownerUUID, attMap, localAttachments, defaultStatus);
	}
	
	/**
	 * Delete records of attachments associated with the document that are no longer referenced 
	 * in the attachment map.
	 * 
	 * @param local Attachments stored locally for the document.
	 * @param attMap Attachment entries of the document.
	 */
	private void deleteNonReferenced(ArrayList<Attachment> local, Map<String, Object> attMap)
	{
		for (Attachment localAtt : local)
		{
			boolean noMatch = true;
			
			for (Map.Entry<String, Object> item : attMap.entrySet())
			{
				try
				{
				@SuppressWarnings("unchecked")
				List<Object> object = (List<Object>)item.getValue();
				// Each entry value is expected to be a list whose first item is the attachment
				// uuid as a string.
				UUID uuid = UUID.fromString((String)object.get(0));
				
				if (localAtt.getUUID().equals(uuid))
				{
					noMatch = false;
					break;
				}
				}
				// Malformed entries are skipped
				catch (ClassCastException  e) { }
				catch (IllegalArgumentException e) { }
				catch (NullPointerException e) { }
			}
			// A local attachment with no well-formed matching entry is deleted, so a malformed map
			// can remove rows.
			if (noMatch)
				delete(localAtt);
		}
	}
	
	private void updateReferenced(UUID ownerUUID, Map<String, Object> attMap, ArrayList<Attachment> local, Attachment.Status defaultStatus)
	{
		for (Map.Entry<String, Object> item : attMap.entrySet())
		{
			try
			{
			@SuppressWarnings("unchecked")
			List<Object> object = (List<Object>)item.getValue();
			UUID att_uuid = UUID.fromString((String)object.get(0));
			boolean noMatch  = true;
			
			for (Attachment att : local)
			{
				if (att.getUUID().equals(att_uuid))
					{ noMatch = false; break; }
			}
			if (noMatch)
			{
				try
				{
				// Items are uuid, mime type and an optional Long file size; size defaults to 0
				// when absent.
				att_uuid = UUID.fromString((String)object.get(0));
				String mimeType = (String)object.get(1);
				long fileSize = 0;
				if (object.size() > 2)
					fileSize = (Long)object.get(2);
				
				Attachment newatt = new Attachment(att_uuid, ownerUUID, mimeType, fileSize, defaultStatus);
				replace(newatt);
				}
				catch (ClassCastException  e) { Log.d(Constants.TAG, "Error: Cannot update attachment for document: " + ownerUUID.toString()); }
				catch (IllegalArgumentException e) { Log.d(Constants.TAG, "Error: Cannot update attachment for document: " + ownerUUID.toString()); }
				catch (NullPointerException e) { Log.d(Constants.TAG, "Error: Cannot update attachment for document: " + ownerUUID.toString()); }
			}
			}
			// Malformed entries are skipped
			catch (ClassCastException  e) { }
			catch (IllegalArgumentException e) { }
			catch (NullPointerException e) { }
		}
	}
	
	void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		// Called once per step by DatabaseHelper.onUpgrade, so each branch adds only that
		// version's columns.
		if (oldVersion == 5)
		{
		// Add columns to existing table
		String alter = "ALTER TABLE " + table_name +  " ADD COLUMN " + column_names[6] + " INT NOT NULL DEFAULT 0";
		db.execSQL(alter);
		alter  = "ALTER TABLE " + table_name +  " ADD COLUMN " + column_names[7] + " INT NOT NULL DEFAULT 0";
		db.execSQL(alter);
		}

		if (oldVersion == 7)
		{
		String alter  = "ALTER TABLE " + table_name +  " ADD COLUMN " + column_names[8] + " INT NOT NULL DEFAULT 0";
		db.execSQL(alter);
		}
	}	
}
