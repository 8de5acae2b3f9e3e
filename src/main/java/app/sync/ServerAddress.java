package app.sync;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URI;
import java.net.URISyntaxException;

import net.lansaria.mobileelogbook.MobileTelterexApplication;

/**
 * The default-preferences string "ServerAddress" (for example "http://127.0.0.1:8080") replaces the
 * scheme, host and port of every server address the app names; the path and query stay. Unset, the
 * addresses are used as named.
 */
public final class ServerAddress {
    public static final String PREFERENCE = "ServerAddress";

    private ServerAddress() {
    }

    public static String url(String address) {
        // Before the application has set appContext no preference can be read, so the address is
        // used as named.
        if (MobileTelterexApplication.appContext == null) {
            return address;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobileTelterexApplication.appContext);
        String server = prefs.getString(PREFERENCE, null);
        if (server == null || server.length() == 0) {
            return address;
        }
        // "https://host[:port]" is everything before the first "/" after the scheme's "//".
        int pathStart = address.indexOf('/', address.indexOf("//") + 2);
        String rest = pathStart < 0 ? "" : address.substring(pathStart);
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + rest;
    }

    public static URI uri(URI address) throws URISyntaxException {
        return new URI(url(address.toASCIIString()));
    }
}
