/*
 * Static pass-through returning TypedArray.getType for the given attribute index.
 */
package app.compat;

import android.content.res.TypedArray;

public abstract class TypedArrayUtils {
    public static int getType(TypedArray typedArray, int index) {
        return typedArray.getType(index);
    }
}
