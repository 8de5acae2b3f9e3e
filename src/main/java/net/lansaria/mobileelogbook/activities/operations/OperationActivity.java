/*
 * Hosts the entry screen for one operation record. onCreate reads the "Speciality" extra, looks up
 * its supplier in specialityFragments and adds the fragment it builds under the tag
 * "OperationFragment"; every other method finds that fragment again through getOperationFragment.
 * The menu and the back key lead to saveOperation or confirmExit. Saving asks the fragment to
 * validate and persist, then finishes with a result code telling the caller whether another entry
 * is wanted. Leaving with unsaved changes goes through a yes/no dialog whose answer comes back in
 * onDialogResult.
 */
package net.lansaria.mobileelogbook.activities.operations;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.billing.AppDialogFragment;
import app.billing.DialogResultListener;

import app.factory.ComponentSupplier;

import app.logbook.ui.PinLockActivity;

import app.ui.operation.BaseOperationFragment;

import java.util.HashMap;
import java.util.function.Supplier;

import net.lansaria.mobileelogbook.R;

public class OperationActivity extends PinLockActivity implements DialogResultListener {
    // Maps each speciality code to the supplier of its operation fragment
    public static final HashMap<String, Supplier<?>> specialityFragments;
    static {
        specialityFragments = new HashMap<>();
        // Only the string keys must match the "Speciality" extra exactly; for example, "Ortho"
        // selects the supplier built with 5.
        specialityFragments.put("CardiacSur", new ComponentSupplier(0));
        specialityFragments.put("Vascular", new ComponentSupplier(1));
        specialityFragments.put("GeneralSur", new ComponentSupplier(2));
        specialityFragments.put("Ophth", new ComponentSupplier(3));
        specialityFragments.put("OralandMax", new ComponentSupplier(4));
        specialityFragments.put("Ortho", new ComponentSupplier(5));
        specialityFragments.put("Otolaryngo", new ComponentSupplier(6));
        specialityFragments.put("Paediatric", new ComponentSupplier(7));
        specialityFragments.put("PlasticSur", new ComponentSupplier(8));
        specialityFragments.put("NeuroSurg", new ComponentSupplier(9));
        specialityFragments.put("Urology", new ComponentSupplier(10));
    }

    @Override
    public void onDialogResult(final String dialogTag, final boolean positive) {
        // Only the unsaved-changes dialog shown by confirmExit is handled here; a positive answer
        // confirms the exit.
        if (dialogTag.equals("HasChangedDialog")) {
            if (positive) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    public BaseOperationFragment getOperationFragment() {
        // Returns null before onCreate has added the fragment, and callers must allow for that.
        return (BaseOperationFragment) getFragmentManager().findFragmentByTag("OperationFragment");
    }

    public void confirmExit() {
        BaseOperationFragment fragment = getOperationFragment();
        // A missing fragment is treated like unsaved changes, so the user is still asked before
        // leaving.
        if (fragment == null || fragment.hasChanged()) {
            AppDialogFragment.newMessageDialog(
                    getString(R.string.are_you_sure_title),
                    getString(R.string.are_you_sure_message),
                    getString(android.R.string.yes),
                    getString(android.R.string.no),
                    null)
                    .show(getFragmentManager(), "HasChangedDialog");
        } else {
            // Nothing has changed, so the screen closes at once with RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void saveOperation(final boolean anotherOp) {
        BaseOperationFragment fragment = getOperationFragment();
        // With no fragment, or an invalid one, the method returns without a result and the screen
        // stays open; any message about invalid fields is left to the fragment.
        if (fragment != null) {
            if (fragment.isValid()) {
                // A null Uri from save means the write failed, and the error dialog below is shown
                // instead of finishing.
                Uri opUri = fragment.save(new ContentValues());
                if (opUri != null) {
                    if (anotherOp) {
                        // The speciality is passed back with the new record's Uri under
                        // RESULT_FIRST_USER, so the caller can open another entry of the same
                        // speciality.
                        String speciality = getIntent().getExtras().getString("Speciality");
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("vnd.android.cursor.item/operation", opUri);
                        resultIntent.putExtra("Speciality", speciality);
                        setResult(RESULT_FIRST_USER, resultIntent);
                    } else {
                        // A plain save returns RESULT_OK with no data.
                        setResult(RESULT_OK);
                    }
                    finish();
                } else {
                    AppDialogFragment.newMessageDialog(
                            getString(R.string.error_occured_title),
                            getString(R.string.error_saving_message),
                            getString(android.R.string.ok),
                            null, null)
                            .show(getFragmentManager(), "ErrorOccurredDialog");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the home button.
        confirmExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.operation);
        Bundle bundle = getIntent().getExtras();
        String speciality = bundle.getString("Speciality");
        // Without a speciality no fragment can be chosen, so the activity fails at once.
        if (speciality == null) {
            throw new RuntimeException("Speciality not supplied!");
        }
        // The fragment is retained and keeps its tag when the activity is recreated, so it is only
        // built the first time; adding it again would stack two fragments under one tag.
        if (getFragmentManager().findFragmentByTag("OperationFragment") == null) {
            try {
                Supplier<?> supplier = specialityFragments.get(speciality);
                if (supplier == null) {
                    // This exception is caught below and rethrown wrapped, like any failure from
                    // the supplier or from the cast to Fragment.
                    throw new RuntimeException("No supplier found for speciality " + speciality);
                }
                Fragment fragment = (Fragment) supplier.get();
                // The whole extras bundle, including "Speciality", becomes the fragment's
                // arguments.
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.op_fragment_placeholder, fragment, "OperationFragment");
                ft.commit();
            } catch (Exception e) {
                throw new RuntimeException("Exception occurred instantiating fragment", e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.op_details_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                saveOperation(false);
                break;
            case R.id.save_and_add:
                saveOperation(true);
                break;
            case android.R.id.home:
                confirmExit();
                break;
        }
        // Returns true for every item, including ids not listed in the switch.
        return true;
    }

    /**
     * Forwards a view selection to the current fragment, and throws if there is none to take it.
     */
    public void onSelected(final View view) {
        BaseOperationFragment fragment = getOperationFragment();
        if (fragment != null) {
            fragment.onSelected(view);
        } else {
            throw new RuntimeException("Failed to find operation fragment");
        }
    }
}
