package com.syvonex.engage.core.usersearch;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A person found by the user search or fetched by JID; the field names are both the JSON names
 * and the column names.
 */
@Entity(tableName = "person")
public class Person {
    /**
     * jid is the primary key, so inserting a person whose jid is already stored replaces the whole
     * row.
     */
    @NonNull
    @PrimaryKey
    public String jid;

    /**
     * The uuid column is not a key, so several rows may share a uuid.
     */
    public String uuid;

    public String name;

    public String email;

    public String jobTitle;

    public Person(@NonNull String jid, String uuid, String name, String email, String jobTitle) {
        this.jid = jid;
        this.uuid = uuid;
        this.name = name;
        this.email = email;
        this.jobTitle = jobTitle;
    }
}
