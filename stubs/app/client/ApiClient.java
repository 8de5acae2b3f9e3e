// Stand-in for com.google.android.gms.common.api.Api.Client (its minimum Play services version).
package app.client;

public interface ApiClient {
    int getMinVersion();
}
