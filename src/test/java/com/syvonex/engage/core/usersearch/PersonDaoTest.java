/*
 * Stores people through the Room PersonDao taken from AppDatabase, then checks lookups by name
 * fragment, JID and UUID, a replacing insert, and deletion.
 */
package com.syvonex.engage.core.usersearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonex.engage.room.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The Room person table through AppDatabase. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersonDaoTest {

    @Test
    public void queriesFindStoredPeople() {
        PersonDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).personDao();
        dao.insert(Arrays.asList(new Person("bo@x", "u1", "Bob Stone", "bo@x.ie", "Fitter"),
                new Person("al@x", "u2", "Alice Stoner", null, null),
                new Person("cy@x", "u3", "Cy Young", null, null)));
        // A second insert with Bob's jid and uuid replaces his row, as the fetchByJID check below
        // shows.
        dao.insert(new Person("bo@x", "u1", "Bob Stone Jr", null, null));

        // The fragment ston matches Bob Stone Jr and Alice Stoner but not Cy Young. The test
        // expects Alice first.
        assertEquals(2, dao.fetchLikeName("ston").size());
        assertEquals("Alice Stoner", dao.fetchLikeName("ston").get(0).name);
        assertEquals("Bob Stone Jr", dao.fetchByJID("bo@x").name);
        assertEquals("cy@x", dao.fetchByUUID("u3").jid);
        assertNull(dao.fetchByJID("nobody@x"));

        dao.deleteAll();
        // After deleteAll, even an empty name fragment finds no one.
        assertTrue(dao.fetchLikeName("").isEmpty());
    }
}
