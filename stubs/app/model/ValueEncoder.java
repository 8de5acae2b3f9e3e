// Stand-in for com.google.firebase.encoders.ValueEncoder.
package app.model;

import java.io.IOException;

public interface ValueEncoder<T> {
    void encode(T value, Object context) throws IOException;
}
