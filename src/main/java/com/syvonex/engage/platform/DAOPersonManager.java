package com.syvonex.engage.platform;

import android.content.Context;

import com.syvonex.engage.core.person.Person;
import com.syvonex.engage.core.person.PersonFetch;
import com.syvonex.engage.core.person.PersonProvider;
import com.syvonex.engage.core.person.PersonStore;
import com.syvonex.engage.core.person.PersonSynchroniserImpl;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.platform.ctp.CTPSyncService;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * People of the users table (UserDAO), cached in memory once read; ids the server could not
 * resolve are remembered as unknown.
 */
public class DAOPersonManager implements PersonProvider, PersonStore {

    private static DAOPersonManager instance;

    /**
     * Null until the first read and again after deleteCapturedData, so the next people() call
     * reloads from UserDAO.
     */
    private Map<UUID, Person> people;
    private final Set<UUID> unknownUsers = new HashSet<>();
    /**
     * Ids already requested from the server; each is fetched at most once until deleteCapturedData
     * clears this set.
     */
    private final Set<UUID> asked = new HashSet<>();

    private DAOPersonManager() {
    }

    /**
     * The arguments are not kept: people are read from and written to the users table.
     */
    public static synchronized DAOPersonManager getInstance(UserPreferences prefs, CredProvider credProvider, UserDetailsStore userDetailsStore) {
        if (instance == null) {
            instance = new DAOPersonManager();
        }
        return instance;
    }

    private synchronized Map<UUID, Person> people() {
        if (people == null) {
            List<Person> list = new ArrayList<>();
            UserDAO.getInstance().fetchAll(list);
            people = new HashMap<>();
            for (Person person : list) {
                people.put(person.getUUID(), person);
            }
        }
        return people;
    }

    /**
     * Returns null for a person not (yet) stored; with a context, such a person is fetched once,
     * and the person_service broadcast tells when it is stored.
     */
    @Override
    public synchronized Person getUser(UUID uuid, Context context) {
        Person person = people().get(uuid);
        // asked.add returns false for an id already requested, so repeated lookups of a missing
        // person queue only one fetch.
        if (person == null && context != null && asked.add(uuid)) {
            EngageApp app = (EngageApp) context.getApplicationContext();
            Dispatcher dispatcher = SingleThreadDispatcher.getInstance(context);
            CTPSyncService ctp = CTPSyncService.getInstance(dispatcher, app.getUserPreferences().getHostName(), app.getCredProvider(), NetworkHelperImpl.getInstance());
            dispatcher.post(new PersonFetch(Collections.singletonList(uuid.toString()),
                    PersonSynchroniserImpl.getInstance(ctp, dispatcher, this, app.getUserDetailsStore())));
        }
        return person;
    }

    @Override
    public synchronized void addUser(Person person) {
        // Only a new person is inserted into the table; replacing an existing one updates the
        // cache alone.
        if (people().put(person.getUUID(), person) == null) {
            UserDAO.getInstance().insert(person);
        }
        // A person who is now stored no longer counts as unknown.
        unknownUsers.remove(person.getUUID());
    }

    /**
     * The users table itself is wiped by the database helper; this drops the cache.
     */
    @Override
    public synchronized void deleteCapturedData() {
        people = null;
        unknownUsers.clear();
        asked.clear();
    }

    @Override
    public synchronized void AddUnknownUser(UUID failedId) {
        // A null id, or one already stored, is never recorded as unknown.
        if (failedId != null && !people().containsKey(failedId)) {
            unknownUsers.add(failedId);
        }
    }
}
