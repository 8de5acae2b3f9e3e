// Stand-in for com.google.firebase.encoders.ValueEncoderContext.
package app.model;

import java.io.IOException;

public interface ValueEncoderContext {
    ValueEncoderContext value(String value) throws IOException;

    ValueEncoderContext valueBoolean(boolean value) throws IOException;
}
