// Stand-in for androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback.
package app.profile;

public interface InstallCallback {
    void onDiagnostic();

    void onResult(int code, Object data);
}
