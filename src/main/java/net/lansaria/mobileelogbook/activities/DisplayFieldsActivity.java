package net.lansaria.mobileelogbook.activities;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.DisplayFieldsAdapter;
import app.logbook.ui.PinLockListActivity;
import app.telterex.AccountStore;
import app.telterex.DisplayField;
import app.telterex.DisplayFieldsCache;
import app.telterex.OperationFieldTable;
import app.telterex.OperationFieldsBasic;
import app.telterex.OperationFieldsLaparoscopy;
import app.telterex.OperationFieldsPba;
import app.telterex.OperationFieldsSedation;
import app.telterex.OperationFieldsSide;
import app.telterex.OperationFieldsSurgical;
import app.telterex.PartFieldTable;

/**
 * The fields of the speciality's operation form with a tick for each shown one; mandatory fields
 * stay ticked. The unticked names are the hidden set of DisplayFieldsCache, written back to its file
 * when the screen is left.
 */
public class DisplayFieldsActivity extends PinLockListActivity {

	public String speciality = null;
	public DisplayFieldsAdapter adapter = null;
	/** The hidden field names; the row click and the tick change the same set. */
	public Set<String> hiddenFields = null;

	/**
	 * The field table of a speciality's form, as OperationActivity picks the form.
	 */
	public static DisplayField[] fieldsOf(final String speciality) {
		// The constant's equals is called, so a null speciality falls through to the part field
		// table without throwing.
		if ("GeneralSur".equals(speciality)) {
			return OperationFieldTable.operationFields;
		} else if ("OralandMax".equals(speciality)) {
			return OperationFieldsSedation.fields;
		} else if ("Ortho".equals(speciality)) {
			return OperationFieldsPba.fields;
		} else if ("Otolaryngo".equals(speciality)) {
			return OperationFieldsSide.fields;
		} else if ("Paediatric".equals(speciality)) {
			return OperationFieldsLaparoscopy.fields;
		} else if ("PlasticSur".equals(speciality)) {
			return OperationFieldsBasic.fields;
		} else if ("NeuroSurg".equals(speciality)) {
			return OperationFieldsSurgical.fields;
		}
		// Ophth, CardiacSur, Vascular, Urology
		return PartFieldTable.partFields;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speciality = getIntent().getStringExtra("Speciality");
		// Without the extra, the account's speciality is used. With neither, speciality stays null
		// and the file is DisplayFieldsCache-null.
		if (speciality == null && AccountStore.getUserInfo(this) != null) {
			speciality = AccountStore.getUserInfo(this).m_speciality;
		}
		// loadFields reads the file saveFields writes for the same speciality.
		hiddenFields = DisplayFieldsCache.loadFields(speciality);
		adapter = new DisplayFieldsAdapter(this, this, fieldsOf(speciality));
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 4));
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Saved on every pause, not only on finishing, so a rotation or a switch away keeps the
		// ticks.
		saveFields(this, speciality, hiddenFields);
	}

	/**
	 * Writes the hidden set to the file DisplayFieldsCache.loadFields reads.
	 */
	public static void saveFields(final Context context, final String speciality, final Set<String> hidden) {
		// One file per speciality, for example DisplayFieldsCache-Ortho, in the app's private data
		// directory.
		final File file = new File(context.getDir("data", Context.MODE_PRIVATE), "DisplayFieldsCache-" + speciality);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// A copy is written. HashSet is Serializable whatever type the live set is.
			out.writeObject(new HashSet<String>(hidden));
		} catch (final IOException e) {
			// A failed write is only printed. The screen carries on and the ticks of this pause
			// may be lost.
			e.printStackTrace();
		}
	}
}
