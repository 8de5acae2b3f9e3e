// Stand-in for the key and value FieldDescriptors of a map entry in Firebase's protobuf encoder
// (ProtobufDataEncoderContext MAP_KEY_DESC / MAP_VALUE_DESC).
package app.encoding;

import app.model.FieldDescriptor;

public final class EntryFields {
    private EntryFields() {
    }

    /**
     * These carry no protobuf tag, where Firebase tags key 1 and value 2.
     */
    public static final FieldDescriptor key = FieldDescriptor.withEmptyProperties("key");
    public static final FieldDescriptor value = FieldDescriptor.withEmptyProperties("value");
}
