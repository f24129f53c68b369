/*
 * Declares the attachment persistence operations that AttachmentDAO implements: selecting
 * attachments for upload, download or one document, setting status and retry count by uuid string,
 * and reconciling or deleting a document's attachments.
 */
package com.syvonex.engage.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

public interface AttachmentStore
{
	  public ArrayList<Attachment> fetchForUpload();
	  public ArrayList<Attachment> fetchForDownload();

	  public ArrayList<Attachment> fetchForDocument(UUID docID);

	  public long setStatus(String uuid, Attachment.Status status);
	  public long setRetries(String uuid, int nRetries);

	  public void updateForDocument(UUID ownerUUID, SortedMap<String, Object> attMap, Attachment.Status defaultStatus);
	  public void saveForDocument(UUID ownerUUID, Map<String, Object> attMap);
		public void deleteForDocument(UUID docUUID);
}
