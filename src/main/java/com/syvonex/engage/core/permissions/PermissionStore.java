/*
 * Defines storage for permissions: lookups by folder and document type, replacement of the whole
 * set, and clearing.
 */
package com.syvonex.engage.core.permissions;

import java.util.List;

public interface PermissionStore {
    Permission fetchPermission(String folder, String docType, String permission);
    List<Permission> fetchPermissions(String folder, String docType);

    void updateAll(List<Permission> permissions);
    void deleteAll();
}
