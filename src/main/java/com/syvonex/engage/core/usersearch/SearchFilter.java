/*
 * Holds the name, department and site search terms; none may be null, because
 * PersonSynchroniserImpl.search reads them directly.
 */
package com.syvonex.engage.core.usersearch;

public class SearchFilter {
    String name;
    String department;
    String site;

    public SearchFilter(String name, String department, String site) {
        this.name = name;
        this.department = department;
        this.site = site;
    }
}
