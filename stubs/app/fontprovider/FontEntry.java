// Stand-in for androidx.core.provider.FontsContractCompat.FontInfo: a font file and its style.
package app.fontprovider;

import android.net.Uri;

public final class FontEntry {
    public Uri uri;
    public int weight;
    public boolean italic;
}
