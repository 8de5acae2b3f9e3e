/*
 * Acts as an ObjectEncoder that JsonDataWriter takes as its fallback, so mode 0 turns a type with
 * no other encoder into a CastFailureException naming its canonical class.
 */
package app.json;

import app.encoding.EntryFields;
import app.model.CastFailureException;
import app.model.ObjectEncoder;
import app.model.ObjectEncoderContext;

import java.io.IOException;
import java.util.Map;

// Mode 1 writes a map entry as key and value fields; every other mode has no encoder and fails.
public final class MapEntryEncoder implements ObjectEncoder {
    public final int mode;

    public MapEntryEncoder(int mode) {
        this.mode = mode;
    }

    @Override
    public final void encode(Object value, Object ctx) throws IOException {
        switch (this.mode) {
            case 0:
                throw new CastFailureException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
            case 1:
                // Mode 1 needs a Map.Entry value and an ObjectEncoderContext; any other argument
                // fails the cast with a ClassCastException.
                Map.Entry entry = (Map.Entry) value;
                ObjectEncoderContext context = (ObjectEncoderContext) ctx;
                context.add(EntryFields.key, entry.getKey());
                // Both fields go through add, so a null key or a null value follows the context's
                // own null handling.
                context.add(EntryFields.value, entry.getValue());
                return;
            default:
                throw new CastFailureException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }
    }
}
