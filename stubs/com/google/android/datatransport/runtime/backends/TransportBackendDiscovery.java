// Stand-in for com.google.android.datatransport.runtime.backends.TransportBackendDiscovery (a class
// literal only: the service whose meta-data names the backends; not in the manifest).
package com.google.android.datatransport.runtime.backends;

public final class TransportBackendDiscovery {
}
