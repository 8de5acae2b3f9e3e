// Stand-in for com.google.android.gms.tasks.zzq, the listener-registration type (no members are
// called).
package app.task;

public interface Registration {
}
