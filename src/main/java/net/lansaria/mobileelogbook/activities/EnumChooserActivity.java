package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import app.logbook.ui.ChooserItemClickListener;
import app.logbook.ui.PinLockListActivity;
import app.telterex.DialogListAdapter;
import clinical.audit.codes.CodedValue;

/**
 * Picks one coded value (requests 108-114, extra "EnumName" = the class name of a
 * clinical.audit.codes type). A click returns the int "ChosenId" = its code.
 */
public class EnumChooserActivity extends PinLockListActivity {

	public DialogListAdapter adapter = null;

	/**
	 * The values of a coded type: an enum's constants in declaration order, otherwise the values
	 * of its static byCode map; the UNKNOWN fallback (a negative code) is not offered.
	 */
	public static ArrayList valuesOf(final String className) {
		final Collection all;
		try {
			final Class<?> type = Class.forName(className);
			// An enum keeps declaration order. The map branch follows byCode's HashMap, which
			// gives no set order.
			if (type.isEnum()) {
				all = Arrays.asList(type.getEnumConstants());
			} else {
				// get(null) because byCode is static. A type without a public byCode field ends in
				// the IllegalArgumentException below.
				all = ((Map) type.getField("byCode").get(null)).values();
			}
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a coded value type: " + className, e);
		}
		final ArrayList values = new ArrayList();
		for (final Object value : all) {
			// Drops UNKNOWN (-1) and any other negative code. NOT_RECORDED (0) stays selectable.
			if (((CodedValue) value).getCode() >= 0) {
				values.add(value);
			}
		}
		return values;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new DialogListAdapter(valuesOf(getIntent().getStringExtra("EnumName")), this);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new ChooserItemClickListener(this, 5));
	}
}
