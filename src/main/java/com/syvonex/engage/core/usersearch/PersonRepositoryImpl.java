/*
 * Answers person lookups straight from the local PersonDao, and turns JID or UUID fetches and name
 * searches into actions posted on the Dispatcher, which reach the remote synchroniser when the
 * dispatcher runs them. One shared instance is built by the three-argument getInstance. Its
 * constructor also obtains the synchroniser singleton and passes itself along, so that response
 * handlers registered there can insert server results back into this repository. The no-argument
 * getInstance works only after that first call.
 */
package com.syvonex.engage.core.usersearch;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.platform.Dispatcher;

import java.util.List;
import java.util.Set;

/**
 * A repository for metadata about people, read from a local store and
 * fetched from a remote one.
 */
public class PersonRepositoryImpl implements PersonRepository {

    private final Dispatcher dispatcher;
    private final PersonDao localSource; // Local store, always read from here.
    private final PersonSynchroniser remoteSource; // Remote store, fetches and searches go through this.

    private static PersonRepositoryImpl instance;
    /**
     * Private so that every caller goes through getInstance and shares one instance.
     */
    private PersonRepositoryImpl(CTPRequestProcessor requestProcessor, Dispatcher dispatcher, PersonDao local) {
        this.dispatcher = dispatcher;
        this.localSource = local;
        // Hands over this before the constructor returns; the synchroniser passes it on to the
        // response actions it registers.
        this.remoteSource = PersonSynchroniserImpl.getInstance(requestProcessor,dispatcher,this);
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their arguments.
     */
    public static synchronized PersonRepositoryImpl getInstance(CTPRequestProcessor requestProcessor, Dispatcher dispatcher, PersonDao local) {
        if (null == instance) {
            instance = new PersonRepositoryImpl(requestProcessor,dispatcher,local);
        }
        return instance;
    }

    public static synchronized PersonRepositoryImpl getInstance() {
        if (null == instance) {
            // Fails fast rather than returning null when nothing has yet called the three-argument
            // overload.
            throw new IllegalStateException("PersonRepository must be initialized before using getInstance()");
        }
        return instance;
    }

    public Person fetchByUUID(String uuid) {
        return localSource.fetchByUUID(uuid);
    }

    public Person fetchByJID(String jid) {
        return localSource.fetchByJID(jid);
    }

    public void deleteAll() {
        localSource.deleteAll();
    }

    public List<Person> fetchLikeName(String name) {
        return localSource.fetchLikeName(name);
    }

    public void insert(List<Person> people) {
        localSource.insert(people);
    }

    public void insert(Person person) {
        localSource.insert(person);
    }

    @Override
    public void fetchJIDs(Set<String> jids) {
        // The fetch is deferred: the action is only queued here, and results arrive later through
        // the registered response handlers.
        dispatcher.post(new FetchJIDAction(localSource, remoteSource, jids));
    }

    public void fetchUUIDs(Set<String> uuids) {
        dispatcher.post(new FetchUUIDAction(localSource, remoteSource, uuids));
    }

    /**
     * Department and site are always empty here, so only the name is sent as a search term.
     */
    public void search(String name) {dispatcher.post(new SearchAction(remoteSource,new SearchFilter(name,"","")));}

}
