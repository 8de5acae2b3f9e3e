// Stand-in for androidx.core.graphics.TypefaceCompatApi30Impl (only constructed).
package app.compat;

public class TypefaceApi30 extends TypefaceApi29 {
}
