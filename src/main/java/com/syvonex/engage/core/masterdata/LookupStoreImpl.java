/*
 * Answers collection queries from two sources: three collection ids are served from incident tags
 * in the metadata provider, and all others from the Room lookup table. Each path falls back when
 * its first query is empty, tags to a default type id and rows to the default language. Results
 * become LookupString values sorted by description. The two-argument getInstance must run before
 * the no-argument one is used.
 */
package com.syvonex.engage.core.masterdata;

import com.syvonex.engage.core.metadata.Module;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Tag;
import com.syvonex.engage.room.AppDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LookupStoreImpl implements LookupStore {

    /**
     * Maps each collection id served from metadata tags to the tag key passed to GetTags; for
     * example, "locations" reads tags under "location".
     */
    private static final Map<String,String> legacyLookups;
    static
    {
        Map<String,String> aMap = new HashMap<String,String>();
        aMap.put("incident-types","incidenttype");
        aMap.put("classifications","classification");
        aMap.put("locations","location");
        legacyLookups = Collections.unmodifiableMap(aMap);
    }

    private final AppDatabase db;
    private final String defaultLang;

    public LookupStoreImpl(final AppDatabase appDatabase, final String defLang){
        db = appDatabase;
        defaultLang = defLang;
    }

    private static LookupStore instance = null;

    /**
     * The arguments only count on the first call; later calls return the existing instance
     * unchanged.
     */
    public static synchronized LookupStore getInstance(final AppDatabase db, final String defLang) {
        if(instance == null){
            instance = new LookupStoreImpl(db, defLang);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until the two-argument overload has created the instance.
     */
    public static synchronized LookupStore getInstance() {
        if(instance == null){
            throw new IllegalStateException("LookupStore must be initialized before using getInstance()");
        }
        return instance;
    }

    /**
     * Gets all the lookups in the given collection with the given or default language and returns them in an ArrayList
     */
    @Override
    public ArrayList<Lookup> getCollection(UUID folderId, UUID flowId, UUID docType, String collectionId, String lang) {

        ArrayList<Lookup> result = new ArrayList<>();

        // if this looks like a lookup or a list then look in the metadata store
        if(legacyLookups.containsKey(collectionId)){

            // this document type falls back to the tags of the flow
            UUID typeUUID = docType;
            // For this one fixed document-type id, the flow id is used as the tag type instead.
            if(docType.equals(UUID.fromString("23aa18c5-2452-3a41-d117-7444628e2123"))) {
                typeUUID = flowId;
            }

            ArrayList<Tag> tags = DataProvider.GetMetadata().GetTags(Module.INCIDENT, folderId, typeUUID, legacyLookups.get(collectionId));
            // No tags for that type, so the query is repeated with the default type id.
            if(tags == null || tags.size() == 0){
                tags = DataProvider.GetMetadata().GetTags(Module.INCIDENT, folderId, Constants.DEFAULT_UUID, legacyLookups.get(collectionId));
            }

            for(Tag tag:tags){
                // Each tag becomes an entry keyed by its UUID string, with an empty hint.
                Lookup lookupString = new LookupString(tag.getUUID().toString(), tag.getDesc(), "");
                result.add(lookupString);
            }

        }else{

            // Queries the requested language first. If that returns no rows, the whole collection
            // is read again in the default language, so one result never mixes the two languages.
            List<LookupEntity> entities = db.lookupDao().getCollection(collectionId, lang);
            if(entities.size() == 0){
                entities = db.lookupDao().getCollection(collectionId, defaultLang);
            }
            for (LookupEntity entity: entities ) {
                Lookup lookup = getLookupFromEntity(entity);
                if(lookup!=null)
                    result.add(lookup);
            }
        }

        // alphabetical sort
        Collections.sort(result, (o1, o2) -> o1.getDesc().compareTo(o2.getDesc()));

        return result;
    }

    @Override
    public Lookup getCollectionEntry(String id, String lang){
        LookupEntity entity = db.lookupDao().getCollectionEntry(id, lang);
        // Falls back only when nothing was found and the request was not already in the default
        // language, which avoids repeating an identical query. The result can still be null.
        if(entity == null && !defaultLang.equals(lang) ){
            entity = db.lookupDao().getCollectionEntry(id, defaultLang);
        }
        return getLookupFromEntity(entity);
    }

    /**
     * Keeps the row's item id, text and hint; collection id, language and type are dropped.
     */
    private Lookup getLookupFromEntity(LookupEntity entity) {
        if(entity == null)
            return null;
        return new LookupString(entity.itemId, entity.text, entity.hint);
    }

    @Override
    public void insertAll(List<LookupEntity> lookups) {
        db.lookupDao().insertAll(lookups);
    }
}
