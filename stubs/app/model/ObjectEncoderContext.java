// Stand-in for com.google.firebase.encoders.ObjectEncoderContext.
package app.model;

import java.io.IOException;

public interface ObjectEncoderContext {
    ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;

    ObjectEncoderContext addLong(FieldDescriptor field, long value) throws IOException;
}
