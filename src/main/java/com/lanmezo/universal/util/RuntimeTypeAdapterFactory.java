/*
 * Lets Gson read and write a base type whose JSON names its concrete subtype in one string field.
 * registerSubtype fills two mirrored maps; create answers only for the exact base type and builds
 * one delegate adapter per registered subtype. Reading picks the delegate by the field's value,
 * writing picks it by the value's runtime class. Subtypes registered after create has run are not
 * seen by that adapter, which copies the registrations into its own maps.
 */
package com.lanmezo.universal.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gson factory for a polymorphic base type: each registered subtype is written with a label in
 * the type field and read back as the subtype that label names. The type field is kept in the
 * JSON read, and is not added on write when the subtype already serializes it.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    /**
     * Label to subtype and subtype to label, always updated together; iteration order is
     * registration order.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        // Both checks run before either put, so a duplicate type or label throws and leaves both
        // maps unchanged.
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Exact class match: a request for a registered subtype itself returns null, so Gson looks
        // to other factories and this factory adds no label.
        if (type.getRawType() != baseType) {
            return null;
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter gives the adapter Gson would use for the subtype if this factory
            // were absent.
            final TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                final JsonElement element = elementAdapter.read(in);
                // getAsJsonObject throws if the JSON is not an object; the whole element, type
                // field included, goes to the delegate.
                final JsonElement label = element.getAsJsonObject().get(typeFieldName);
                if (label == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " because it does not define a field named " + typeFieldName);
                }
                @SuppressWarnings("unchecked")
                final TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label.getAsString());
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named " + label + "; did you forget to register a subtype?");
                }
                return delegate.fromJsonTree(element);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                // Lookup is by exact runtime class, so an instance of an unregistered subclass of
                // a registered subtype fails below.
                final Class<?> srcType = value.getClass();
                @SuppressWarnings("unchecked")
                final TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName() + "; did you forget to register a subtype?");
                }
                JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
                final JsonElement tag = object.get(typeFieldName);
                // Example: type field kind, Circle registered as circle; a delegate tree {r:2}
                // becomes {kind:circle,r:2}. A tree whose kind is already set is written
                // unchanged, and a kind holding JSON null is replaced.
                if (tag == null || tag.isJsonNull()) {
                    // The label goes in first; the loop skips the type field because copying a
                    // JSON null there would overwrite the label.
                    final JsonObject tagged = new JsonObject();
                    tagged.add(typeFieldName, new JsonPrimitive(subtypeToLabel.get(srcType)));
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        if (!typeFieldName.equals(entry.getKey())) {
                            tagged.add(entry.getKey(), entry.getValue());
                        }
                    }
                    object = tagged;
                }
                // nullSafe below writes JSON null for a null value and reads JSON null as null, so
                // read and write never see null.
                elementAdapter.write(out, object);
            }
        }.nullSafe();
    }
}
