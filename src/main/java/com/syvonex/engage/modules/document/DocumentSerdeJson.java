/*
 * Gson-based implementation. The instance registers itself as Document's serializer and
 * deserializer, so every toJson or fromJson of a Document goes through the two tree methods below.
 * A document is a JSON object whose keys each map to an array of values; Longs, Doubles and
 * Booleans keep their JSON type, and anything else is written as its toString. Fetch requests list
 * local documents as "uuid:revision", with the filter embedded as a JSON object.
 */
package com.syvonex.engage.modules.document;

import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.LongDoubleObjectTypeAdapter;
import com.syvonex.engage.network.CTPPacket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentSerdeJson implements DocumentSerde, JsonSerializer<Document>, JsonDeserializer<Document> {

    private Gson gson;

    public DocumentSerdeJson() {
        super();
        // The same gson, factory included, also parses each array inside deserialize below.
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(LongDoubleObjectTypeAdapter.FACTORY)
                .registerTypeAdapter(Document.class, this)
                .create();
    }

    @Override
    public String serialize(Document doc) {
        return gson.toJson(doc);
    }

    @Override
    public Document deserialize(String ctpData) throws SerdeParseException {
        try {
            // Any exception from Gson, including a JsonParseException from the tree deserializer,
            // is wrapped.
            return gson.fromJson(ctpData, Document.class);
        } catch (Exception e) {
            throw new SerdeParseException(e);
        }
    }

    @Override
    public Document[] deserializeArray(String str) throws SerdeParseException {
        try {
            return gson.fromJson(str, Document[].class);
        } catch (Exception e) {
            throw new SerdeParseException(e);
        }
    }

    @Override
    public CTPPacket encodeCaptureRequest(String url, Document doc) {
        return CTPPacket.encodeRequest(url, gson.toJson(doc));
    }


    @Override
    public CTPPacket encodeFetchRequest(String url, String filter, List<Document> local) {
        JsonObject obj = new JsonObject();
        JsonArray array = new JsonArray();

        for (Document doc : local) {
            // For example, UUID u at revision 4 gives "u:4"; an empty local list yields an empty
            // docs array.
            array.add(doc.getUUID() + ":" + doc.getRevision());
        }
        obj.add("docs",array);
        try {
            // A filter that is not valid JSON, or is valid JSON but not an object, is sent as an
            // empty string instead. For example, "[1]" makes getAsJsonObject throw
            // IllegalStateException.
            obj.add("filter",new JsonParser().parse(filter).getAsJsonObject());
        } catch (IllegalStateException | JsonSyntaxException e) {
            obj.addProperty("filter","");
        }

        return CTPPacket.encodeRequest(url,obj.toString());
    }

    @Override
    public JsonElement serialize(Document src, Type typeOfSrc, JsonSerializationContext context) {

        final JsonObject jo = new JsonObject();

        for (Map.Entry<String, Object> entry : src.getUnmodifiableValues().entrySet()) {
            // Each value must be a List; any other type throws ClassCastException here.
            encodeEntry(jo, entry.getKey(), (List)entry.getValue());
        }

        return jo;
    }

    private void encodeEntry(JsonObject jo, String key, List values) {
        JsonArray jsonArray = new JsonArray();

        for (Object o : values) {
            encodeObject(jsonArray,  o);
        }

        jo.add(key,jsonArray);
    }

    private void encodeObject(JsonArray ja, Object object) {
        if (object instanceof Long) {
            ja.add((Long)object);
        } else if (object instanceof Double) {
            ja.add((Double)object);
        } else if (object instanceof Boolean) {
            ja.add((Boolean)object);
        } else {
            // Strings and every other type go through toString; for example, an Integer 5 becomes
            // the string "5".
            ja.add(object.toString());
        }
    }

    @Override
    public Document deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();

        Document doc  = new Document();

        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {

            // A key whose value is not an array, or is an empty array, is dropped, so an empty
            // list does not survive a round trip.
            if  (entry.getValue().isJsonArray() &&
                 entry.getValue().getAsJsonArray().size() > 0) {

                JsonArray ja = entry.getValue().getAsJsonArray();
                // Each array is serialized back to text and parsed again as a raw ArrayList
                // through the same gson.
                ArrayList a = gson.fromJson(ja.toString(), ArrayList.class);
                doc.setValue(entry.getKey(),a);
            }
        }

        return doc;
    }
}
