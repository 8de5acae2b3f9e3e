/*
 * Pairs a field name with a map of properties. Equality requires both the name and the map to be
 * equal, and the hash is built from both, so the two stay consistent.
 */
package app.model;

import java.util.Collections;
import java.util.Map;

import app.state.FormatterBuilder;

public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    public FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public static FormatterBuilder withName(String str) {
        return new FormatterBuilder(19, str);
    }

    public static FieldDescriptor withEmptyProperties(String name) {
        // Collections.emptyMap() is immutable, so the properties of this descriptor cannot be
        // added to later.
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        String str = fieldDescriptor.name;
        // this.name must not be null, or this call throws NullPointerException.
        return (this.name.equals(str) && this.properties.equals(fieldDescriptor.properties));
    }

    @Override
    public final int hashCode() {
        // Properties hash plus 31 times the name hash: a name hash of 2 and a map hash of 5 give
        // 67.
        return this.properties.hashCode() + (this.name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // Only the map's values are printed, so two descriptors whose values are equal but whose
        // keys differ look alike in this output.
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + '}';
    }
}
