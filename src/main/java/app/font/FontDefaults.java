/*
 * Holds two shared static defaults: a FormatterBuilder created with 2 and a FontInit.
 */
package app.font;

import app.state.FormatterBuilder;

public abstract class FontDefaults {

    public static final FormatterBuilder defaultLoader = new FormatterBuilder(2);

    public static final FontInit asyncTypefaceCache = new FontInit();
}
