// Stand-in for com.google.firebase.encoders.ObjectEncoder.
package app.model;

import java.io.IOException;

public interface ObjectEncoder {
    void encode(Object value, Object context) throws IOException;
}
