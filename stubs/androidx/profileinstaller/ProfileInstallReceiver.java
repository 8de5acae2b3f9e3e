// Stand-in for androidx.profileinstaller.ProfileInstallReceiver (only its result code is set;
// nothing registers it).
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
