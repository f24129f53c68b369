/*
 * Declares how documents are stored, deleted, fetched by UUID or by doctype, listed as cards, and
 * updated in their sync state only; DocumentDAO implements it over SQLite.
 */
package com.syvonex.engage.model;

import com.syvonex.engage.modules.document.DocumentCard;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface DocumentStore {
    long store(Document doc);
    long delete(Document doc);

    Document fetch(UUID uuid);
    List<Document> fetch(Set<String> document_types);
    List<DocumentCard> fetchCards(Set<String> document_types, Class<?> cardClass, Set<String> excluded_states);

    boolean updateSyncStatus(Document doc);
}
