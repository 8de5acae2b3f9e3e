// Stand-in for two library statics the build merged under this name (also called
// app.concurrent.OperationProjection): kotlin ResultKt.createFailure (failure) and
// androidx.profileinstaller ProfileInstaller.LOG_DIAGNOSTICS (delegate, which logs).
package coroutines;

import android.util.Log;

import app.profile.InstallCallback;
import functional.Failure;

public final class OperationProjection {
    private OperationProjection() {
    }

    public static final InstallCallback delegate = new InstallCallback() {
        @Override
        public void onDiagnostic() {
        }

        @Override
        public void onResult(int code, Object data) {
            Log.d("ProfileInstaller", "result " + code);
        }
    };

    public static Object failure(Throwable exception) {
        return new Failure(exception);
    }
}
