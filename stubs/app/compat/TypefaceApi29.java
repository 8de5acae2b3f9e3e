// Stand-in for androidx.core.graphics.TypefaceCompatApi29Impl (only constructed).
package app.compat;

public class TypefaceApi29 extends TypefaceBase {
}
