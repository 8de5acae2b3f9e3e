/*
 * Checks a username and password against the server in the background, then continues one of two
 * flows chosen by the constructor. For AuthenticationFragment it stores or updates the user's
 * details, saves the account and either starts the subscription query or closes the screen. For
 * UploadFragment it queries all operations and starts their upload when a network is available.
 * Each flow first dismisses its own progress dialog, and it shows a confirm dialog targeted at the
 * owner when the fetch fails or the credentials are rejected.
 */
package app.billing;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import app.data.OperationProjection;
import app.telterex.AccountStore;
import app.telterex.ProgressDialogFragment;
import app.telterex.IndeterminateProgressDialogFragment;
import app.model2.UserInfo;
import app.sync.UserDetailsFetcher;
import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

public final class ValidationTask extends AsyncTask<String, Integer, UserInfo> {

        private static final int MODE_ACCOUNT = 0;
        private static final int MODE_UPLOAD = 1;

        /**
         * Fixed by whichever constructor was called; it decides whether owner is later cast to
         * AuthenticationFragment or to UploadFragment.
         */
        private final int mode;
        private final Fragment owner;
        /**
         * Kept to start the follow-up task; the lookup itself uses the strings passed to execute.
         */
        private String username, password;

        public ValidationTask(AuthenticationFragment owner, String username, String password) {
            this.mode = MODE_ACCOUNT;
            this.owner = owner;
            this.username = username;
            this.password = password;
        }

        public ValidationTask(UploadFragment owner, String username, String password) {
            this.mode = MODE_UPLOAD;
            this.owner = owner;
            this.username = username;
            this.password = password;
        }

        @Override
        protected UserInfo doInBackground(String... params) {
            // params[0] and params[1] are the username and password given to execute; a null
            // return is handled as a fetch failure, separately from a rejection.
            return new UserDetailsFetcher(owner.getActivity()).fetchUserDetails(params[0], params[1]);
        }

        @Override
        protected void onCancelled() {
            switch (mode) {
                case MODE_UPLOAD:
                    Log.d(ValidationTask.class.getSimpleName(), "Cancelled");
                    // In upload mode a cancel closes the activity if the fragment is still
                    // attached; account mode adds no handling of its own.
                    if (owner.getActivity() != null) {
                        owner.getActivity().finish();
                    }
                    break;
                default:
                    super.onCancelled();
                    break;
            }
        }

        @Override
        protected void onPostExecute(UserInfo result) {
            switch (mode) {
                case MODE_ACCOUNT:
                    onAccountValidated(result);
                    break;
                default:
                    onPasswordValidated(result);
                    break;
            }
        }

        private void onAccountValidated(UserInfo result) {
            AuthenticationFragment owner = (AuthenticationFragment) this.owner;
            ((DialogFragment) owner.getFragmentManager().findFragmentByTag("ValidatingProgressDialog")).dismiss();

            // Null means no user details came back, while m_validated false means the credentials
            // were rejected; each case gets its own message under the same dialog tag.
            if (result == null) {

                AppDialogFragment.newConfirmDialog(owner.getActivity(),
                        R.string.error_occured_title,
                        R.string.user_validation_error_message,
                        android.R.string.ok,
                        android.R.string.cancel,
                        owner.getTag())
                        .show(owner.getFragmentManager(), "ValidationErrorDialogFragment");

            } else if (result.m_validated) {

                // A null accountId means no account is stored yet, so a new user row is inserted
                // including the username; for an existing account the row is updated by matching
                // Username instead.
                if (owner.accountId == null) {
                    // this is a new account, proceed to download of account's subscription
                    // information
                    ContentValues cv = new ContentValues();

                    cv.put("Username", result.m_username);
                    // This branch runs only when m_validated is true, so the stored value is
                    // always 1.
                    cv.put("Validated", result.m_validated ? 1 : 0);
                    cv.put("Surname", result.m_surname);
                    cv.put("GivenName", result.m_givenName);
                    cv.put("Speciality", result.m_speciality);
                    cv.put("Grade", result.m_grade);

                    owner.getActivity().getContentResolver().insert(UserInfoContentProvider.userInfoUri,
                            cv);

                    // Called in the same clear-then-save order in both branches, after the user
                    // row has been written.
                    AccountStore.clear();
                    AccountStore.save(owner.getActivity());

                    // download subscription details now
                    IndeterminateProgressDialogFragment.newInstance(owner.getActivity(),
                            R.string.querying_subscription)
                            .show(owner.getFragmentManager(),
                                    "QuerySubscriptionProgressDialog");

                    owner.subscriptionTask = new SubscriptionCheckTask(owner, owner.getActivity(), username, password);
                    // The username is passed to execute as the query parameter, while the
                    // constructor keeps both credentials for the update check that follows.
                    owner.subscriptionTask.execute(username);

                } else {
                    ContentValues cv = new ContentValues();

                    cv.put("Validated", result.m_validated ? 1 : 0);
                    cv.put("Surname", result.m_surname);
                    cv.put("GivenName", result.m_givenName);
                    cv.put("Speciality", result.m_speciality);
                    cv.put("Grade", result.m_grade);

                    owner.getActivity().getContentResolver().update(UserInfoContentProvider.userInfoUri,
                            cv, "Username=?", new String[] { result.m_username });

                    AccountStore.clear();
                    AccountStore.save(owner.getActivity());

                    // A known account skips the subscription and update steps, so the screen
                    // closes directly.
                    owner.getActivity().finish();
                }

            } else {

                AppDialogFragment.newConfirmDialog(owner.getActivity(),
                        R.string.user_validation_failed_title,
                        R.string.user_validation_failed_message,
                        android.R.string.ok,
                        android.R.string.cancel,
                        owner.getTag())
                        .show(owner.getFragmentManager(), "ValidationErrorDialogFragment");

            }
        }

        private void onPasswordValidated(UserInfo result) {
            UploadFragment owner = (UploadFragment) this.owner;
            ((DialogFragment) owner.getFragmentManager().findFragmentByTag("PwdValidationProgressDialog")).dismiss();

            // Follows the same pattern as account validation, but uses the password messages and
            // this mode's progress dialog tag.
            if (result == null) {

                AppDialogFragment.newConfirmDialog(owner.getActivity(),
                        R.string.error_occured_title,
                        R.string.password_validation_error_message,
                        android.R.string.ok,
                        android.R.string.cancel,
                        owner.getTag())
                        .show(owner.getFragmentManager(), "ValidationErrorDialogFragment");

            } else if (result.m_validated) {

                // The cursor goes to UploadTask, which takes over responsibility for it; without a
                // network it is closed here.
                Cursor cursor = owner.getActivity().getContentResolver()
                        .query(OperationsContentProvider.CONTENT_URI, OperationProjection.PROJECTION, null, null, null);

                ConnectivityManager cm = (ConnectivityManager) owner.getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();

                // The cursor covers every operation row (no selection), and its count becomes the
                // progress maximum, so 12 stored operations give a bar that runs to 12.
                if (ni != null && ni.isConnected()) {
                    // network is available, upload all operations
                    String message = owner.getActivity().getString(R.string.uploading);
                    ProgressDialogFragment.newInstance(cursor.getCount(), message, owner.getTag(), true, false)
                            .show(owner.getFragmentManager(), "UploadProgressDialog");

                    owner.uploadTask = new UploadTask(owner, owner.getActivity(), username, password, cursor);
                    // The same cursor is given both to the constructor and as the execute
                    // parameter.
                    owner.uploadTask.execute(new Cursor[] { cursor });
                } else {
                    cursor.close();
                    AppDialogFragment.newNetworkUnavailableDialog(owner.getActivity(), owner.getTag())
                            .show(owner.getFragmentManager(), "NetworkUnavailableDialog");
                }

            } else {

                AppDialogFragment.newConfirmDialog(owner.getActivity(),
                        R.string.password_validation_failed_title,
                        R.string.password_validation_failed_message,
                        android.R.string.ok,
                        android.R.string.cancel,
                        owner.getTag())
                        .show(owner.getFragmentManager(), "ValidationErrorDialogFragment");

            }
        }
    }
