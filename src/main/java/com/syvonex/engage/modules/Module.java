/*
 * Describes one module: its ids, its channel, its card class, the state names that count as closed
 * or deleted, and the synchroniser for its documents. The fixed fields are set once in the
 * constructor. Document types and active flows are not stored; each call fetches them by module id
 * from the shared FormStoreSQL instance, so they reflect the current store.
 */
package com.syvonex.engage.modules;

import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.modules.document.DocumentSynchroniser;

import java.util.List;
import java.util.Set;

public class Module {

    private String id;
    private int legacyId;
    private String channel;
    private Class<?> cardClass;
    /**
     * The sets are kept as passed, so this module and the caller share the same set objects.
     */
    private Set<String> closedStates;
    private Set<String> deletedStates;
    DocumentSynchroniser documentSynchroniser;

    public Module(String id, int legacyId, String channel, DocumentSynchroniser synchroniser, Class<?> cardClass,
                  Set<String> closedStates, Set<String> deletedStates) {
        this.id = id;
        this.legacyId = legacyId;
        this.channel = channel;
        this.cardClass = cardClass;
        this.closedStates = closedStates;
        this.deletedStates = deletedStates;
        this.documentSynchroniser = synchroniser;
    }

    public String getId() {
        return id;
    }

    public int getLegacyId() {
        return legacyId;
    }

    public String getChannel() {
        return channel;
    }

    public Class<?> getCardClass() {
        return cardClass;
    }

    public Set<String> getClosedStates() {
        return closedStates;
    }

    public Set<String> getDeletedStates() {
        return deletedStates;
    }

    public DocumentSynchroniser getDocumentSynchroniser() {
        return documentSynchroniser;
    }

    public Set<String> getDocTypes() {
        return FormStoreSQL.getInstance().getDocTypes(id);
    }

    public List<Flow> getActiveFlows() {
        return FormStoreSQL.getInstance().fetchActive(this.id);
    }
}
