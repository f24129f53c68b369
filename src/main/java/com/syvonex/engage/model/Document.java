package com.syvonex.engage.model;

import com.syvonex.engage.model.v2.SignoffValue;
import com.syvonex.engage.model.v2.UserValue;
import com.syvonex.engage.model.v2.ValueList;
import com.syvonex.engage.utils.DateTimeHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Basic implementation for all documents.
 *
 * Documents are meant to be agnostic of their underlying un/structure.
 * It can only be accessed via UUID methods or via Key-Value methods.
 */

public class Document extends EsDocument {
    /**
     * Every entry is stored as a list, even single values; the typed getters read element 0 of
     * that list.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Holds, for each user-visible key changed since load or the last commit, its value from
     * before the first change.
     * It is transient, so Gson never serializes it and it is lost after a store and fetch.
     */
    private final transient Map<String, Object> staging = new HashMap<>();

    // constructors

    public Document() {
        // The UUID, revision and folder are set first, so the typed getters never see a missing
        // "_id", "_revision" or "_folder" entry.
        setUUID(UUID.randomUUID());
        setRevision(0L);
        setFolder(Constants.DEFAULT_UUID.toString());
    }

    public Document(String flow, String folder, String owner) {
        this();
        setFlow(flow);
        setFolder(folder);
        setOwner(owner);
    }

    // unmodifiable values getter

    public Map<String, Object> getUnmodifiableValues() {
        return Collections.unmodifiableMap(values);
    }

    // typed accessors

    public UUID getUUID() { return UUID.fromString((String)getValue("_id",0)); }

    public void setUUID(UUID uuid) { setValueList("_id", uuid.toString()); }

    public long getRevision() { return (long)getValue("_revision",0); }

    public void setRevision(long revision) { setValueList("_revision", revision); }

    public String getDocType() { return  (String)getValue("_doctype",0); }

    public void setDocType(String docType) { setValueList("_doctype", docType); }

    /** Returns null when the document carries no flow. */
    public UUID getFlow() { return getValue("_flow",0) instanceof String ?
            UUID.fromString((String)getValue("_flow",0)) : null; }

    public void setFlow(String flow) { setValueList("_flow", flow); }

    public String getAccount() { return (String)getValue("_account",0); }

    public void setAccount(String account) { setValueList("_account", account); }

    public UUID getFolder() { return UUID.fromString((String)getValue("_folder",0)); }

    public void setFolder(String folder) { setValueList("_folder", folder); }

    public String getOwner() { return  (String)getValue("_owner",0); }

    /**
     * Private so that the owner is only set when a Document instance is created.
     *
     * @param owner The JID of the user who owns the document.
     */
    private void setOwner(String owner) { setValueList("_owner", owner); }

    /**
     * Returns "" when status is missing or is not a String, so isDeleted and isClosed never meet
     * null.
     */
    public String getStatus() { return getValue("status",0) instanceof String ?
            (String)getValue("status",0) : ""; }

    public void setStatus(String status) { setValueList("status", status); }

    public String getReference() { return  (String)getValue("reference",0); }

    public void setReference(String ref) { setValueList("reference", ref); }

    public boolean isDeleted() { return "deleted".equalsIgnoreCase(getStatus()); }

    public boolean isClosed() { return "closed".equalsIgnoreCase(getStatus()); }

    // key-value accessors

    protected Object getValue(String key, int listIndex) {
        Object value = values.get(key);
        if(value instanceof List) {
            List list = (List)value;
            if (list.size() > listIndex) {
                return list.get(listIndex);
            }
        }
        return null;
    }

    public Object getValue(String key) { return values.get(key); }

    public Object getCardValue(String key) { return getValue(key, 0); }

    public SortedMap<String,Object> getValueMap(String keyPrefix) {
        return new TreeMap<>(getUnmodifiableValues()).subMap(keyPrefix, keyPrefix + "\uFFFF");
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Calling this with no arguments removes the key. Staging is updated before the put, so it can
     * still read the old value.
     */
    public void setValueList(String key, Object ... value) {
        ArrayList<Object> valueList = null;
        if(value.length > 0) {
            valueList = new ArrayList<Object>();
            Collections.addAll(valueList, value);
        }
        updateStaging(key, valueList);
        if(valueList != null) {
            values.put(key, valueList);
        } else {
            values.remove(key);
        }
    }

    // changelog

    public boolean isChanged() { return true; }

    /**
     * The entry is a list of four strings: action ("" when null), jid, UTC date, and "". It goes
     * under the next changelog index, so it starts a new entry.
     */
    public void signoff(String action, Date date, String jid) {
        ArrayList<Object> signoff = new ArrayList<>();
        String[] signoff_value = new String[4];
        signoff_value[0] = null == action ? "" : action;
        signoff_value[1] = jid;
        signoff_value[2] = DateTimeHelper.getUtcFormatFromDate(date);
        signoff_value[3] = "";
        Collections.addAll(signoff, signoff_value);
        values.put(getSignoffPrefix()+"signoff", signoff);
    }

    /**
     * Call this before signoff. Commit and the signoff that follows it take the same next
     * changelog index, so the staged values land beside that signoff. Keys already present in that
     * entry are not overwritten. Staging is then cleared, so the next round starts from the
     * committed values.
     */
    public void commit() {
        String changelogPrefix = getSignoffPrefix();
        for (Map.Entry<String,Object> current_entry : staging.entrySet()) {
            if(!values.containsKey(changelogPrefix + current_entry.getKey())) {
                // keep the staged pre-change value under the next changelog prefix
                values.put(changelogPrefix + current_entry.getKey(), current_entry.getValue());
            }
        }
        staging.clear();
    }

    /**
     * Finds the highest N among keys of the form "_changelog.N...signoff" and returns the slot
     * after it. For example, with signoffs 1 and 3 present this returns "_changelog.4.". If
     * parts[1] is not an integer, parseInt throws.
     */
    private String getSignoffPrefix() {
        int index = 0;
        TreeMap<String,Object> changelog_map = new TreeMap<>(values);
        SortedMap<String, Object> changelog_headers = changelog_map.subMap("_changelog.", "_changelog.\uFFFF");
        for (Map.Entry<String, Object> current_entry : changelog_headers.entrySet()) {
            if(current_entry.getKey().endsWith("signoff")) {
                String[] parts = current_entry.getKey().split("\\.");
                if(parts.length > 1) {
                    index = Math.max(index, Integer.parseInt(parts[1]));
                }
            }
        }
        return "_changelog." + (index + 1) + ".";
    }

    /**
     * The keys are ordered as strings, so "_changelog.10" sorts before "_changelog.2". Once there
     * are ten or more signoffs, the timeline order is not numeric.
     */
    public List<SignoffValue> getTimeline() {
        List<SignoffValue> result = new ArrayList<>();
        TreeMap<String,Object> changelog_map = new TreeMap<>(values);
        SortedMap<String, Object> changelog_headers = changelog_map.subMap("_changelog.", "_changelog.\uFFFF");
        for (Map.Entry<String, Object> current_entry : changelog_headers.entrySet()) {
            if(current_entry.getKey().endsWith("signoff")) {
                Object current_value = current_entry.getValue();
                if(current_value instanceof List) {
                    ValueList valueList = new ValueList<>();
                    valueList.addAll((List)current_value);
                    result.add(new SignoffValue(valueList));
                }
            }
        }
        return result;
    }

    public SignoffValue getFirstSignoff() {
        Object current_value = getValue("_changelog.1.signoff");
        if(current_value instanceof List) {
            ValueList valueList = new ValueList<>();
            valueList.addAll((List)current_value);
            return new SignoffValue(valueList);
        }
        return null;
    }

    public Set<String> getUserReferences() {
        Set<String> result = new HashSet<>();
        for(Map.Entry<String, Object> current_entry : values.entrySet()) {
            Object current_value = current_entry.getValue();
            boolean isList = current_value instanceof List;
            // A user-typed list is checked first. A signoff key whose value also matches the user
            // type is read as a UserValue.
            if(isList && (UserValue.Type.compare((List)current_value))) {
                result.add(new UserValue((List)current_value).getJid());
            } else if(isList && (current_entry.getKey().endsWith("signoff"))) {
                result.add(new SignoffValue((List)current_value).getJid());
            }
        }
        return result;
    }

    /**
     * Keys beginning with "_" are never staged. Only the first pre-change value is kept, and it is
     * dropped again if a later write puts that value back.
     */
    private void updateStaging(String key, ArrayList<Object> value) {
        // work on user-visible values, ignore internal ones
        if(key.startsWith("_")) return;
        // ensure a current value exists
        ArrayList<Object> current_value = (ArrayList<Object>)values.get(key);
        if(null != current_value) {
            if(!compareValues(current_value, value)) {
                // get first staging value
                ArrayList<Object> staging_start = (ArrayList<Object>)staging.get(key);
                if(null == staging_start) {
                    staging.put(key, current_value);
                } else {
                    // compare with current value: if they match, delete this because changes are reversed
                    if(compareValues(staging_start, value)) {
                        staging.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Returns false if either list is null. Otherwise the lists must have equal size and equal
     * elements at each index, with null matching only null.
     */
    private boolean compareValues(ArrayList<Object> value1, ArrayList<Object> value2) {
        boolean result = false;
        if(null != value1 && null != value2) {
            if(value1.size() == value2.size()) {
                result = true;
                for(int index = 0; index < value1.size(); index++) {
                    Object v1 = value1.get(index);
                    Object v2 = value2.get(index);
                    if(null != v1 && null != v2) {
                        if(!v1.equals(v2)) {
                            result = false;
                            break;
                        }
                    } else if(null != v1 || null != v2) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    // helper methods

    public void updateRevision() {
        // The revision goes up only when the queue status moves to Pending, so repeated edits
        // before a sync still count as one revision.
        if(updateQueueStatus(getRevision())) {
            setRevision(getRevision() + 1);
        }
    }

    // helper methods

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Document)) {
            return false;
        }
        // Equality compares the full Gson JSON. Map iteration order and transient fields therefore
        // decide the result, and hashCode is not overridden to match.
        return this.toString().equals(o.toString());
    }

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
