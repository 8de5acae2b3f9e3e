/*
 * Continues the account setup chain after the subscription query. It swaps the subscription
 * progress dialog for an update-check one and starts SpecialityUpdateTask with the same
 * credentials, which it holds only to pass them on.
 */
package app.billing;

import android.app.Activity;

import app.telterex.IndeterminateProgressDialogFragment;
import app.sync2.SubscriptionQueryTask;
import app.sync2.SubscriptionStatus;
import net.lansaria.mobileelogbook.R;

public final class SubscriptionCheckTask extends SubscriptionQueryTask {

        private final AuthenticationFragment owner;
        private final String username, password;

        public SubscriptionCheckTask(AuthenticationFragment owner,
                              final Activity activity,
                              final String username,
                              final String password) {
            super(activity);
            this.owner = owner;
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPostExecute(SubscriptionStatus result) {
            ((IndeterminateProgressDialogFragment) owner.getFragmentManager()
                    .findFragmentByTag("QuerySubscriptionProgressDialog")).dismiss();

            // now check for updates

            IndeterminateProgressDialogFragment.newInstance(owner.getActivity(),
                    R.string.update_checking)
                    .show(owner.getFragmentManager(), "UpdateCheckProgressDialog");

            // Stored in owner.updateCheckTask so the fragment keeps a reference to the running
            // check; the dialog shown just before is the one SpecialityUpdateTask dismisses when
            // it finishes.
            owner.updateCheckTask = new SpecialityUpdateTask(owner,
                    owner.getActivity().getContentResolver(),
                    username,
                    password);
            owner.updateCheckTask.execute();

        }

    }
