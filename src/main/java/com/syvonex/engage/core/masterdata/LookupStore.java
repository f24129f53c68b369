/*
 * Contract for reading lookup collections and single entries by language, and for storing lookup
 * rows in bulk.
 */
package com.syvonex.engage.core.masterdata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public interface LookupStore {

    ArrayList<Lookup> getCollection(UUID folderId, UUID flowId, UUID docType, String collectionId, String lang);

    Lookup getCollectionEntry(final String id, final String lang);

    void insertAll(List<LookupEntity> lookups);
}
