/*
 * Declares reads of the signed-in user's id, names, job title and email; first and last name have
 * no setter here, unlike the rest.
 */
package com.syvonex.engage.core.user;

import java.util.UUID;

/**
 * The signed-in user's own profile details.
 */
public interface UserDetailsStore {
    UUID getUUID();
    void setUUID(UUID userId);
    String getFullName();
    void setFullName(String userName);
    String getFirstName();
    String getLastName();
    String getJobTitle();
    void setJobTitle(String jobtitle);
    String getEmailAddress();
    void setEmailAddress(String email);
}
