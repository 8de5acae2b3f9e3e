// Stand-in for androidx.core.graphics.TypefaceCompatBaseImpl (only constructed).
package app.compat;

public class TypefaceBase {
}
