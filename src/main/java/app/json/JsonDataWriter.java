/*
 * Writes Java values as JSON through an android.util.JsonWriter, acting as the context that object
 * and value encoders write their fields and raw values into. encodeValue picks a form by runtime
 * type, trying in order: null, numbers, arrays, collections, String-keyed maps, encoders
 * registered for the exact class, enums, and finally the fallback encoder. encodeField writes a
 * name before the value and applies skipNulls, and add and addLong are the entry points that
 * encoders call for fields. Every write goes through the one JsonWriter, so inside objects names
 * and values must alternate as that writer requires.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import app.model.CastFailureException;
import app.model.FieldDescriptor;
import app.model.ObjectEncoder;
import app.model.ObjectEncoderContext;
import app.model.ValueEncoder;
import app.model.ValueEncoderContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JsonDataWriter implements ObjectEncoderContext, ValueEncoderContext {
    /**
     * Guards every write that calls checkActive; once this is false, those writes throw
     * IllegalStateException.
     */
    public boolean active = true;
    public final Map<Class<?>, ObjectEncoder> objectEncoders;
    public final ObjectEncoder fallbackEncoder;
    /**
     * When true, null fields are left out entirely instead of being written as name followed by
     * null.
     */
    public final boolean skipNulls;
    public final JsonWriter writer;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;

    public JsonDataWriter(BufferedWriter outputStream, HashMap objectEncoders, HashMap valueEncoders, MapEntryEncoder fallbackEncoder, boolean skipNulls) {
        this.writer = new JsonWriter(outputStream);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.skipNulls = skipNulls;
    }

    @Override
    public final ValueEncoderContext value(String str) throws IOException {
        checkActive();
        this.writer.value(str);
        return this;
    }

    @Override
    public final ValueEncoderContext valueBoolean(boolean z) throws IOException {
        checkActive();
        this.writer.value(z);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, Object obj) throws IOException {
        return encodeField(obj, field.name);
    }

    @Override
    public final ObjectEncoderContext addLong(FieldDescriptor field, long j) throws IOException {
        String name = field.name;
        checkActive();
        JsonWriter writer = this.writer;
        writer.name(name);
        checkActive();
        writer.value(j);
        return this;
    }

    public final JsonDataWriter encodeValue(Object value) throws IOException {
        int i = 0;
        if (value == null) {
            this.writer.nullValue();
            return this;
        } else if (value instanceof Number) {
            this.writer.value((Number) value);
            return this;
        } else if (value.getClass().isArray()) {
            if (value instanceof byte[]) {
                checkActive();
                // A byte array becomes a single Base64 string, and flag 2 is Base64.NO_WRAP, so no
                // line breaks are added.
                this.writer.value(Base64.encodeToString((byte[]) value, 2));
                return this;
            }
            this.writer.beginArray();
            if (value instanceof int[]) {
                for (int element : (int[]) value) {
                    // Each int element is widened to long for JsonWriter.value.
                    this.writer.value((long) element);
                }
            } else if (value instanceof long[]) {
                for (long element : (long[]) value) {
                    checkActive();
                    this.writer.value(element);
                }
            } else if (value instanceof double[]) {
                for (double element : (double[]) value) {
                    this.writer.value(element);
                }
            } else if (value instanceof boolean[]) {
                for (boolean element : (boolean[]) value) {
                    this.writer.value(element);
                }
            } else if (value instanceof Number[]) {
                for (Number number : (Number[]) value) {
                    encodeValue(number);
                }
            } else {
                // Other object arrays recurse on each element, so an array holding "a" and null
                // becomes ["a",null].
                for (Object element : (Object[]) value) {
                    encodeValue(element);
                }
            }
            this.writer.endArray();
            return this;
        } else if (value instanceof Collection) {
            this.writer.beginArray();
            for (Object item : (Collection) value) {
                encodeValue(item);
            }
            this.writer.endArray();
            return this;
        } else if (value instanceof Map) {
            this.writer.beginObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                Object key = entry.getKey();
                try {
                    // Each key is cast to String, and any other key type makes the cast fail,
                    // which is rethrown as a CastFailureException naming the key and its class.
                    encodeField(entry.getValue(), (String) key);
                } catch (ClassCastException e) {
                    throw new CastFailureException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", new Object[]{key, key.getClass()}), e);
                }
            }
            this.writer.endObject();
            return this;
        } else {
            // Lookups use the exact runtime class, so a subclass of a registered type does not
            // match its parent's encoder.
            ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(value.getClass());
            if (objectEncoder != null) {
                this.writer.beginObject();
                objectEncoder.encode(value, this);
                // The variable i records that an object was opened, so endObject runs after the
                // object encoder or the fallback encoder. Value encoders and enums write a bare
                // value and return early.
                i = 1;
            } else {
                ValueEncoder valueEncoder = (ValueEncoder) this.valueEncoders.get(value.getClass());
                if (valueEncoder != null) {
                    valueEncoder.encode(value, this);
                    return this;
                } else if (value instanceof Enum) {
                    checkActive();
                    this.writer.value(((Enum) value).name());
                    return this;
                } else {
                    this.writer.beginObject();
                    // The fallback encoder writes inside its own braces, and the constructor types
                    // it as a MapEntryEncoder.
                    this.fallbackEncoder.encode(value, this);
                    i = 1;
                }
            }
            if (i == 0) {
                return this;
            }
            this.writer.endObject();
            return this;
        }
    }

    public final JsonDataWriter encodeField(Object value, String str) throws IOException {
        // With skipNulls, a null value writes neither a name nor a value, so a map of "a" to null
        // encodes as {}. Without skipNulls it encodes as {"a":null}.
        if (this.skipNulls) {
            if (value == null) {
                return this;
            }
            checkActive();
            this.writer.name(str);
            return encodeValue(value);
        }
        checkActive();
        this.writer.name(str);
        if (value == null) {
            this.writer.nullValue();
            return this;
        } else {
            return encodeValue(value);
        }
    }

    public final void checkActive() {
        if (!this.active) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }
}
