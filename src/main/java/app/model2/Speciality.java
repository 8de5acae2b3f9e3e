/*
 * Row model for a speciality table, built either from a Cursor row or from a name and long name
 * with key -1. A static block turns the fixed speciality names into a selection clause and a list,
 * both shared by every caller.
 */
package app.model2;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

public final class Speciality {
    public final static String[] columns = new String[]{
            "_id",
            "Name",
            "LongName",
            "Version"
    };
    public final static String[] specialityNames = new String[] {
                "CardiacSur",
                "GeneralSur",
                "NeuroSurg",
                "Ophth",
                "OralandMax",
                "Ortho",
                "Otolaryngo",
                "Paediatric",
                "PlasticSur",
                "Urology",
                "Vascular" };
    public static String selection;
    public final static List specialityList;

    static {
        // Builds "Name in ('A','B',...)" from the speciality names
        selection = "Name in (";
        for (String name : specialityNames) {
            selection += "'" + name + "',";
        }
        // Drops the trailing comma, so names A and B go from "Name in ('A','B'," to "Name in
        // ('A','B')"; with no names the "(" itself would be cut off.
        selection = selection.substring(0, selection.length() - 1) + ")";
        // Arrays.asList returns a fixed-size list backed by the array, so add and remove throw.
        specialityList = Arrays.asList(specialityNames);
    }

    public int key = 0;
    public String name = null;
    public String longName = null;
    public int version = 0;

    public Speciality(Cursor cursor) {
        // The cursor must sit on a row whose projection includes all four columns; getColumnIndex
        // gives -1 for a missing one.
        key = cursor.getInt(cursor.getColumnIndex(columns[0]));
        name = cursor.getString(cursor.getColumnIndex(columns[1]));
        longName = cursor.getString(cursor.getColumnIndex(columns[2]));
        version = cursor.getInt(cursor.getColumnIndex(columns[3]));
    }

    public Speciality(String name, String longName) {
        // Key -1 marks an object not read from the database; version stays 0.
        this.key = -1;
        this.name = name;
        this.longName = longName;
    }

    @Override
    public final String toString() {
        return
                "Specialities" +
                "@" +  System.identityHashCode(this) + " [" +
                "m_key=" + key + ", " +
                "m_name=" + name + ", " +
                "m_longName=" + longName + ", " +
                "m_version=" + version +
                "]";
    }
}
