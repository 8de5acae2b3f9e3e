package app.font;

import app.common.KindedHolder;

public abstract class FontDefaults {

    /**
     * Shared, built once when the class loads.
     */
    public static final KindedHolder defaultLoader = new KindedHolder(2);

    public static final FontInit asyncTypefaceCache = new FontInit();
}
