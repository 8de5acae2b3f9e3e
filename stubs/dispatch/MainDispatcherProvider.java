// Stand-in for kotlinx.coroutines.android.AndroidDispatcherFactory (listed by
// CatalogUtils.loadInternalServices only).
package dispatch;

import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class MainDispatcherProvider implements MainDispatcherFactory {
}
