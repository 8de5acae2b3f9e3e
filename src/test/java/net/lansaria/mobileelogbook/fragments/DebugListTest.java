package net.lansaria.mobileelogbook.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import app.ui.operation.OpsData;

import net.lansaria.mobileelogbook.activities.RootActivity;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugListTest {
    @Test
    public void debug() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OpsData.seed(context, "Ortho", "SPR");
        OpsData.operation(context, "Ortho", "A", 1000);
        Cursor c = context.getContentResolver().query(OperationsContentProvider.CONTENT_URI, null, null, null, null);
        System.out.println("DBG resolver rows " + c.getCount());
        RootActivity a = Robolectric.buildActivity(RootActivity.class).setup().get();
        RootFragment f = (RootFragment) a.getFragmentManager().findFragmentByTag("RootFragment");
        System.out.println("DBG fragment " + f + " loader " + a.getLoaderManager().getLoader(0));
        for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("DBG cursor " + f.operationAdapter.getCursor() + " count " + f.operationAdapter.getCount());
        android.content.Loader l = a.getLoaderManager().getLoader(0);
        System.out.println("DBG loader " + l + " started " + (l != null && l.isStarted()));
    }
}
