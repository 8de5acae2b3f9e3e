/*
 * Holds one user's account record. It is read from a Cursor row whose column names are in columns,
 * or created empty and filled through its public fields and setUsername. Validated is stored as an
 * integer, and Expiry as a long that becomes a Date. toString prints every field with the identity
 * hash.
 */
package app.model2;

import app.sync.CatalogUtils;

import android.database.Cursor;

import java.util.Date;

public final class UserInfo {
    /**
     * The Cursor constructor reads each field by position in this array, so reordering the names
     * changes which column fills which field.
     */
    public static final String[] columns = new String[] {
            "Username",
            "Validated",
            "Surname",
            "GivenName",
            "Speciality",
            "Grade",
            "Expiry",
            "Product",
            "OrderId"
    };
    public String m_username = null;
    public boolean m_validated = false;
    public String m_surname = null;
    public String m_givenName = null;
    public String m_speciality = null;
    public String m_grade = null;
    /**
     * Stays null when the row has no expiry value, and getExpiry then returns null.
     */
    public Date m_expiry = null;
    public String m_product = null;
    public String m_orderId = null;

    public final Date getExpiry() {
        return m_expiry;
    }

    public final void setUsername(String username) {
        this.m_username = username;
    }

    @Override
    public final String toString() {
        return
                this.getClass().getSimpleName() +
                "@" +  System.identityHashCode(this) + " [" +
                "m_username=" + m_username + ", " +
                "m_validated=" + m_validated + ", " +
                "m_surname=" + m_surname + ", " +
                "m_givenName=" + m_givenName + ", " +
                "m_speciality=" + m_speciality + ", " +
                "m_grade=" + m_grade + ", " +
                "m_expiry=" + m_expiry + ", " +
                "m_product=" + m_product + ", " +
                "m_orderId=" + m_orderId +
                "]";
    }

    public UserInfo(Cursor cursor) {
        m_username = cursor.getString(cursor.getColumnIndex(columns[0]));
        // Any nonzero integer counts as validated: 1 and -1 give true, 0 gives false.
        m_validated = cursor.getInt(cursor.getColumnIndex(columns[1])) != 0;
        m_surname = cursor.getString(cursor.getColumnIndex(columns[2]));
        m_givenName = cursor.getString(cursor.getColumnIndex(columns[3]));
        m_speciality = cursor.getString(cursor.getColumnIndex(columns[4]));
        m_grade = cursor.getString(cursor.getColumnIndex(columns[5]));
        // A null result leaves m_expiry null; otherwise the long is read as milliseconds since the
        // epoch by the Date constructor.
        Long expiry = CatalogUtils.getLongColumn(cursor, columns[6]);
        if (expiry != null) {
            m_expiry = new Date(expiry);
        }
        m_product = cursor.getString(cursor.getColumnIndex(columns[7]));
        m_orderId = cursor.getString(cursor.getColumnIndex(columns[8]));
    }

    /**
     * Leaves every field at its default: null strings, false for validated, null expiry.
     */
    public UserInfo() {
    }
}
