/*
 * Keeps a static, id-keyed registry of the app's modules and answers lookups on it. initialize
 * builds three modules, two of them with a synchroniser wired from shared data, form, person and
 * attachment services, and stores each through addModule under the module's own id. The getters
 * only read the map, so they return null or empty sets for any id until initialize has run. A
 * module registered later under an existing id replaces the earlier one.
 */
package com.syvonex.engage.view;

import com.syvonex.engage.core.attachments.AttachmentSynchroniserImpl;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.FormSynchroniserImpl;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.modules.Module;
import com.syvonex.engage.modules.incident.IncidentCard;
import com.syvonex.engage.modules.incident.IncidentSynchroniserImpl;
import com.syvonex.engage.modules.permit.PermitCard;
import com.syvonex.engage.modules.permit.PermitSynchroniserImpl;
import com.syvonex.engage.platform.Dispatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppConfig {

    /**
     * Filled only by addModule and never cleared.
     */
    private static final Map<String, Module> modules = new HashMap<>();

    static void initialize(
            Dispatcher dispatcher,
            CTPRequestProcessor requestProcessor,
            CredProvider credProvider,
            UserPreferences preferences) {

        // Reassigned to fresh sets before each module, so no two modules are handed the same set
        // instance. Matching in a HashSet is case-sensitive, so "closed" and the permit module's
        // "Closed" are different entries.
        Set<String> closedStates;
        Set<String> deletedStates;

        // Observations
        // ====================
        closedStates = new HashSet<>(Collections.singletonList("closed"));
        deletedStates = new HashSet<>(Collections.singletonList("deleted"));

        // The observation module is registered with null for both the synchroniser and the card
        // class, unlike the other two modules.
        addModule(new Module(
                "observation",
                1,
                "com.syvonex.engage.HAZARD_SYNC_SERVICE",
                null,
                null,
                closedStates,
                deletedStates));

        // Incidents
        // ====================
        IncidentSynchroniserImpl incidentSynchroniser = IncidentSynchroniserImpl
                .getInstance(
                        requestProcessor,
                        dispatcher,
                        DocumentDAO.getInstance(),
                        PersonRepositoryImpl.getInstance(),
                        AttachmentDAO.getInstance(),
                        AttachmentSynchroniserImpl.getInstance(preferences, credProvider),
                        FormSynchroniserImpl.getInstance(requestProcessor, dispatcher, FormStoreSQL.getInstance()),
                        FormStoreSQL.getInstance(),
                        preferences.getLanguage());
        // The incident and permit synchronisers receive the same dependencies. Only the class
        // whose getInstance is called differs, along with the values and card class passed to
        // Module.
        closedStates = new HashSet<>(Collections.singletonList("closed"));
        deletedStates = new HashSet<>(Collections.singletonList("deleted"));

        addModule(new Module(
                "incident",
                2,
                "com.syvonex.engage.INCIDENT_SYNC_SERVICE",
                incidentSynchroniser,
                IncidentCard.class,
                closedStates,
                deletedStates));

        // Permits
        // ====================
        PermitSynchroniserImpl permitSynchroniser = PermitSynchroniserImpl
                .getInstance(
                        requestProcessor,
                        dispatcher,
                        DocumentDAO.getInstance(),
                        PersonRepositoryImpl.getInstance(),
                        AttachmentDAO.getInstance(),
                        AttachmentSynchroniserImpl.getInstance(preferences, credProvider),
                        FormSynchroniserImpl.getInstance(requestProcessor, dispatcher, FormStoreSQL.getInstance()),
                        FormStoreSQL.getInstance(),
                        preferences.getLanguage());
        // Permits count both "Closed" and "Archived" as closed, both capitalised, while their
        // deleted state stays the lower-case "deleted".
        closedStates = new HashSet<>((Arrays.asList("Closed", "Archived")));
        deletedStates = new HashSet<>(Collections.singletonList("deleted"));

        addModule(new Module(
                "ptw",
                7,
                "com.syvonex.engage.PERMIT_NOTIFY_CHANNEL",
                permitSynchroniser,
                PermitCard.class,
                closedStates,
                deletedStates));
    }

    private static void addModule(Module m) {
        // Keyed by getId() rather than a literal, so a duplicate id silently overwrites the module
        // stored before it.
        modules.put(m.getId(), m);
    }

    public static Module getModule(String id) {
        // Returns null for an unknown id, or for any id before initialize has run.
        return modules.get(id);
    }

    public static Set<String> getDeletedStates(String id) {
        Module m = modules.get(id);
        // For an unknown id this returns a new, empty, mutable set on each call, so callers can
        // test contains() without a null check. For example,
        // getDeletedStates("missing").contains("deleted") is false.
        return m == null ? new HashSet<>() : m.getDeletedStates();
    }

    public static Set<String> getClosedStates(String id) {
        Module m = modules.get(id);
        // Same fallback as getDeletedStates. getClosedStates("ptw") gives the permit module's own
        // closed states, while an unregistered id gives a fresh empty set.
        return m == null ? new HashSet<>() : m.getClosedStates();
    }
}
