/*
 * Carries the per-document state that DocumentView's static builders hand to each other while
 * turning a form template into widgets. Most fields are set once by the constructor, while summary
 * and skipAttachments are switched during building and attachmentPaths is filled as attachment
 * fields are found.
 */
package com.syvonex.engage.view.common;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.core.masterdata.Lookup;
import com.syvonex.engage.core.permissions.Permission;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.view.widget.DataNotifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DocumentContext {
    public UUID docID;
    /**
     * Set to the same object as activity.
     */
    public Context context;
    AppCompatActivity activity;
    public DataNotifier notifier;
    CredProvider credProvider;
    public boolean forceReadonly;
    /**
     * False at start; buildSummary sets it only while building a summary's children, so buildField
     * marks those fields as summary fields.
     */
    public boolean summary;
    public boolean skipAttachments;
    Map<String, ArrayList<Lookup>> lookups;
    List<Permission> permissions;
    /**
     * Starts empty; being a set, it holds a binding recorded more than once only once.
     */
    public Set<String> attachmentPaths;
    public Map<String, Object> values;

    public DocumentContext(
        UUID docID,
        AppCompatActivity activity,
        DataNotifier notifier,
        CredProvider credProvider,
        boolean forceReadonly,
        Map<String, ArrayList<Lookup>> lookups,
        List<Permission> permissions,
        Map<String, Object> values) {
        this.docID = docID;
        this.context = activity;
        this.activity = activity;
        this.notifier = notifier;
        this.credProvider = credProvider;
        this.forceReadonly = forceReadonly;
        this.summary = false;
        this.skipAttachments = false;
        this.lookups = lookups;
        this.permissions = permissions;
        this.values = values;
        this.attachmentPaths = new HashSet<>();
    }
}
