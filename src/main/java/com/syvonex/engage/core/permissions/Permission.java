/*
 * Defines the Room entity and Gson model for one permission. A row is keyed by document type,
 * folder and permission string together, so two rows clash only when all three match. The JSON
 * names OnDoctype, Folder and Repr map onto these fields.
 */
package com.syvonex.engage.core.permissions;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import com.google.gson.annotations.SerializedName;

@Entity(tableName = "permission", primaryKeys = {"docType","folder","permission"})
public class Permission {
    @NonNull
    @SerializedName("OnDoctype")
    public String docType;

    @NonNull
    @ColumnInfo(name="folder")
    @SerializedName("Folder")
    public String folder;


    @NonNull
    @SerializedName("Repr")
    public String permission;

    // The argument order is docType, folder, permission, while the DAO lookups take folder first,
    // so callers must not mix the two orders.
    public Permission(@NonNull String docType, @NonNull String folder, String permission) {
        this.docType = docType;
        this.folder = folder;
        this.permission = permission;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return "Permission{" +
                " DocType='" + docType + '\'' +
                ", Folder='" + folder + '\'' +
                ", Permission='" + permission + '\'' +
                '}';
    }
}
