/*
 * Queued action that, when performed, passes its FetchInfo to a MetadataSynchroniser and then
 * returns a NopAction, so it queues no follow-up work. FetchInfo holds the request: a revision, a
 * language, the module IDs and an autoSync flag.
 */
package com.syvonex.engage.core.metadata;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.ArrayList;
import java.util.List;

public class MetadataFetch implements Action {
    private FetchInfo fetchInfo;
    private MetadataSynchroniser metadataSynchroniser;

    public MetadataFetch(FetchInfo fetchInfo, MetadataSynchroniser metadataSynchroniser)
    {
        this.fetchInfo = fetchInfo;
        this.metadataSynchroniser = metadataSynchroniser;
    }

    @Override
    public Action perform(Context context) {
        metadataSynchroniser.fetch(fetchInfo);
        return new NopAction();
    }

    /**
     * Holds values set once in the constructor. getModules returns the very list that was passed
     * in, so later changes made by the caller show through.
     */
    public static class FetchInfo
    {
        private long revision;
        private String lang;
        private ArrayList<Integer> modules;
        private boolean autoSync;

        public FetchInfo(long revision, String lang, ArrayList<Integer> modules, boolean autoSync) {
            this.revision = revision;
            this.lang = lang;
            this.modules = modules;
            this.autoSync = autoSync;
        }

        public String getLang() {
            return lang;
        }

        public long getRevision() {
            return revision;
        }

        public List<Integer> getModules() { return modules; }

        public boolean isAutoSync() { return autoSync; }
    }
}
