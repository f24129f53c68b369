/*
 * Used by the document actions to fetch documents by type and filter, and to submit one document.
 */
package com.syvonex.engage.modules.document;

import com.syvonex.engage.model.Document;

import java.util.Set;

public interface DocumentSynchroniser {

    void fetch(Set<String> docTypeIds, String filter);

    void capture(Document doc);
}
