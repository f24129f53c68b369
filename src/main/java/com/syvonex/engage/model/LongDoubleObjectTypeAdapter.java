/*
 * Gson adapter for untyped maps and lists that reads JSON numbers as Long when they are whole and
 * as Double otherwise. FACTORY decides for each requested type whether this adapter applies, and
 * records the container class it was asked for. read builds that container and fills it through
 * readValue, which recurses into nested arrays and objects. Nested values are read with Object as
 * their type, so they get the default list and map classes. Writing goes the other way: write
 * walks maps and collections, and writeValue hands each leaf to the Gson adapter for its runtime
 * class.
 */
package com.syvonex.engage.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reads untyped JSON keeping whole numbers as Long and the others as Double; Gson's own Object
 * adapter, which can't be replaced, turns every number into a Double. It therefore takes over the
 * maps and lists whose values are untyped (raw, or of Object), such as Document's values.
 */
public class LongDoubleObjectTypeAdapter extends TypeAdapter<Object> {

    /**
     * Returning null makes Gson move on to its other factories. Raw types such as a plain Map or
     * ArrayList are accepted. Parameterized types are accepted only when their last type argument
     * is exactly Object, as in Map<String, Object> or List<Object>; Map<String, String> is refused
     * because its last argument is String.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<?> raw = type.getRawType();
            if (!Map.class.isAssignableFrom(raw) && !Collection.class.isAssignableFrom(raw))
                return null;
            if (type.getType() instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) type.getType()).getActualTypeArguments();
                // The last type argument is the value type of both Map<K, V> and Collection<E>, so
                // one check covers both kinds of container.
                if (args[args.length - 1] != Object.class)
                    return null;
            }
            return (TypeAdapter<T>) new LongDoubleObjectTypeAdapter(gson, raw);
        }
    };

    private final Gson gson;
    /**
     * The requested container class, used only for the top-level value.
     */
    private final Class<?> container;

    private LongDoubleObjectTypeAdapter(Gson gson, Class<?> container) {
        this.gson = gson;
        this.container = container;
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        // Reading starts with the container class, so the top-level value is built with the type
        // Gson asked for.
        return readValue(in, container);
    }

    /** A new container of the given type where it can be made, else of the default type. */
    private static Object create(Class<?> type, Class<?> dflt) {
        try {
            // A SortedMap interface can't be instantiated, and the map default does not sort, so
            // it gets a TreeMap.
            if (SortedMap.class.isAssignableFrom(type) && type.isInterface())
                return new TreeMap<>();
            // A concrete class is built through its no-argument constructor; if it has none, or it
            // can't be reached, the reflective failure is rethrown as IllegalStateException.
            return (type.isInterface() || type == Object.class ? dflt : type).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads one value; arrays and objects nested in it get plain lists and maps. */
    @SuppressWarnings("unchecked")
    private Object readValue(JsonReader in, Class<?> type) throws IOException {
        switch (in.peek()) {
            case BEGIN_ARRAY:
                // At the top level a requested LinkedList, for example, is built as a LinkedList;
                // an interface or Object falls back to ArrayList.
                Collection<Object> list = (Collection<Object>) create(type, ArrayList.class);
                in.beginArray();
                // Elements are read with Object, so nested arrays and objects become an ArrayList
                // or a LinkedTreeMap.
                while (in.hasNext())
                    list.add(readValue(in, Object.class));
                in.endArray();
                return list;
            case BEGIN_OBJECT:
                // LinkedTreeMap keeps insertion order, so members iterate in the order they were
                // read; a repeated name keeps its last value.
                Map<String, Object> map = (Map<String, Object>) create(type, LinkedTreeMap.class);
                in.beginObject();
                while (in.hasNext())
                    map.put(in.nextName(), readValue(in, Object.class));
                in.endObject();
                return map;
            case STRING:
                return in.nextString();
            case NUMBER:
                // nextString returns the literal text of the number, so no precision is lost
                // through a double before the type is chosen.
                String number = in.nextString();
                // A decimal point or an exponent makes a Double: "12" gives 12L, "1.5" gives 1.5
                // and "1e3" gives 1000.0. A whole number outside the range of long makes
                // Long.parseLong throw NumberFormatException.
                if (number.contains(".") || number.contains("e") || number.contains("E"))
                    return Double.parseDouble(number);
                return Long.parseLong(number);
            case BOOLEAN:
                return in.nextBoolean();
            default:
                // Reached by a JSON null, which is consumed and read as null.
                in.nextNull();
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        if (value instanceof Map) {
            out.beginObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys are written with String.valueOf, so a key of 5 becomes "5" and a null key
                // becomes "null".
                out.name(String.valueOf(e.getKey()));
                writeValue(out, e.getValue());
            }
            out.endObject();
        } else if (value instanceof Collection) {
            out.beginArray();
            for (Object o : (Collection<?>) value)
                writeValue(out, o);
            out.endArray();
        } else {
            writeValue(out, value);
        }
    }

    @SuppressWarnings("unchecked")
    private void writeValue(JsonWriter out, Object value) throws IOException {
        // Nulls are written directly and nested maps and collections go back through write. Any
        // other value uses the Gson adapter for its runtime class, so a Long is written back as an
        // integer.
        if (value == null)
            out.nullValue();
        else if (value instanceof Map || value instanceof Collection)
            write(out, value);
        else
            ((TypeAdapter<Object>) gson.getAdapter(value.getClass())).write(out, value);
    }
}
