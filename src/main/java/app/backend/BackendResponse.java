/*
 * Immutable value pairing a backend status code with how long to wait before the next request,
 * giving it equality, hashing and a readable string form.
 */
package app.backend;

import app.enums.UnboxedEnums;
import app.sync.CatalogUtils;

public final class BackendResponse {
    public final int status;
    public final long nextRequestWaitMillis;

    public BackendResponse(int status, long nextRequestWaitMillis) {
        // Zero counts as an absent status and is rejected, so every instance holds a nonzero
        // status.
        if (status == 0) {
            throw new NullPointerException("Null status");
        }
        this.status = status;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof BackendResponse) {
            BackendResponse backendResponse = (BackendResponse)obj;
            // Status is compared through UnboxedEnums, not by plain int equality.
            if (UnboxedEnums
                .isSame(this.status, backendResponse.status) && this.nextRequestWaitMillis == backendResponse.nextRequestWaitMillis) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the status hash with the wait time folded into an int as Long.hashCode does. For
        // example, 2^32+5 folds to high word 1 XOR low word 5, which is 4.
        int hash = (UnboxedEnums
            .hashOf(this.status) ^ 1000003) * 1000003;
        long waitMillis = this.nextRequestWaitMillis;
        return hash ^ ((int)(waitMillis ^ (waitMillis >>> 32)));
    }

    @Override
    public final String toString() {
        return "BackendResponse{status="
            + CatalogUtils.backendStatusName(
                this.status)
            + ", nextRequestWaitMillis="
            + this.nextRequestWaitMillis
            + "}";
    }
}
