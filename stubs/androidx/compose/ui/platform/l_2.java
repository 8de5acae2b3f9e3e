// Stand-in for a small Compose/androidx-core mode holder: l_2(8) is a SynchronizedObject lock,
// l_2(0) the FontInfo weight/italic extractor used by the font matcher (field a = the mode).
package androidx.compose.ui.platform;

public final class l_2 {
    public int a;

    public l_2(int mode) {
        this.a = mode;
    }
}
