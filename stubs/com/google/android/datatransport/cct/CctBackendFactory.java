// Stand-in for com.google.android.datatransport.cct.CctBackendFactory: the Google logging backend
// cannot be reached here, so its backend sends nothing.
package com.google.android.datatransport.cct;

import app.backend.Backend;
import app.backend.BackendContext;

public class CctBackendFactory {
    public CctBackendFactory() {
    }

    public Backend create(BackendContext context) {
        return new Backend() {
        };
    }
}
