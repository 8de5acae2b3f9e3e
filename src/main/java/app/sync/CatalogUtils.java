/*
 * Static helpers that map the age entry mode between its integer code, stored preference name and
 * display label, read typed Cursor values, build Uris by appending to a caller's builder, and wrap
 * single service instances in iterators. Age entry codes are 1 and 2, with 0 meaning unset, and
 * the code-to-text methods throw NullPointerException for 0 or any other code. The only shared
 * state is the cached mode: the first loadAgeEntryMode call fills it and every later call reuses
 * it, including calls made through getAgeEntryMode.
 */
package app.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.internal.play_billing.z0_2;

import app.concurrent.ExceptionHandler;

import dispatch.ExceptionPreHandler;
import dispatch.MainDispatcherProvider;

import java.util.Arrays;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.internal.MainDispatcherFactory;

import net.lansaria.mobileelogbook.activities.operations.OperationActivity;

import ripple.RipplePosition;

public abstract class CatalogUtils {
   /**
    * Zero means not yet read; once set it is never reread, so a later preference change is not
    * seen until this is reset to 0.
    */
   public static int cachedAgeEntryMode;

   public static String ageEntryModeToName(int mode) {
      if (mode == 0) {
         // throw null raises a NullPointerException, used here for the unset code 0 and for any
         // unknown code.
         throw null;
      } else if (mode == 1) {
         return "YEARS_MONTHS_DAYS";
      } else if (mode == 2) {
         return "DATE_OF_BIRTH";
      } else {
         throw null;
      }
   }

   /**
    * Returns the four-letter text "null", not a null reference, for 0 and for every code above 4
    * or below 0.
    */
   public static String backendStatusName(int code) {
      if (code == 0) {
         return "null";
      } else if (code == 1) {
         return "OK";
      } else if (code == 2) {
         return "TRANSIENT_ERROR";
      } else if (code == 3) {
         return "FATAL_ERROR";
      } else if (code == 4) {
         return "INVALID_PAYLOAD";
      } else {
         return "null";
      }
   }

   /**
    * Inverse of ageEntryModeToName: "DATE_OF_BIRTH" gives 2. Matching is exact and case-sensitive,
    * so "date_of_birth" throws IllegalArgumentException.
    */
   public static int ageEntryModeFromName(String name) {
      if (name == null) {
         throw new NullPointerException("Name is null");
      } else if (name.equals("YEARS_MONTHS_DAYS")) {
         return 1;
      } else if (name.equals("DATE_OF_BIRTH")) {
         return 2;
      } else {
         throw new IllegalArgumentException("No enum constant net.lansaria.mobileelogbook.AgeEntryMode.".concat(name));
      }
   }

   public static int getAgeEntryMode(Activity activity) {
      // The activity must be an OperationActivity or the cast throws ClassCastException; a
      // non-zero mode chosen on its fragment wins over the stored preference.
      int overrideMode = ((OperationActivity) activity).getOperationFragment().getAgeEntryMode();
      return overrideMode != 0 ? overrideMode : loadAgeEntryMode(activity);
   }

   public static int loadAgeEntryMode(Context context) {
      if (cachedAgeEntryMode == 0) {
         // With no stored value the default name gives 1; an unrecognised stored name throws and
         // leaves the cache at 0, so the next call tries again.
         cachedAgeEntryMode = ageEntryModeFromName(PreferenceManager.getDefaultSharedPreferences(context).getString("AgeEntryType", "YEARS_MONTHS_DAYS"));
      }

      return cachedAgeEntryMode;
   }

   /**
    * Shifts codes 1 to 5 down by one; for example, 3 gives 2L. 0, anything above 5 and anything
    * below 0 throw NullPointerException.
    */
   public static long zeroBasedIndex(int v) {
      if (v == 0) {
         throw null;
      } else if (v == 1) {
         return 0L;
      } else if (v == 2) {
         return 1L;
      } else if (v == 3) {
         return 2L;
      } else if (v == 4) {
         return 3L;
      } else if (v == 5) {
         return 4L;
      } else {
         throw null;
      }
   }

   public static String ageEntryModeLabel(int mode) {
      if (mode == 0) {
         throw null;
      } else if (mode == 1) {
         return "Years/months/days";
      } else if (mode == 2) {
         return "Date of birth";
      } else {
         throw null;
      }
   }

   /**
    * Multiplies the column's long value; for example, 5 with scale 1000 gives 5000. The product
    * wraps silently on long overflow.
    */
   public static long getScaledLong(Cursor cursor, String column, long scale) {
      return cursor.getLong(cursor.getColumnIndex(column)) * scale;
   }

   public static Uri buildUriWithBundleLong(StringBuilder builder, Uri base, String separator, Bundle extras, String key) {
      // The builder is appended to, not cleared, so any text already in it comes first;
      // Bundle.getLong yields 0 when the key is absent.
      builder.append(base);
      builder.append(separator);
      builder.append(extras.getLong(key));
      return Uri.parse(builder.toString());
   }

   public static Uri buildUriWithInteger(StringBuilder builder, Uri base, String separator, Integer value) {
      builder.append(base);
      builder.append(separator);
      builder.append(value);
      return Uri.parse(builder.toString());
   }

   public static Uri buildUriWithLong(StringBuilder builder, Long id) {
      builder.append(id);
      return Uri.parse(builder.toString());
   }

   public static Integer getIntegerColumn(Cursor cursor, String column) {
      return cursor.getInt(cursor.getColumnIndex(column));
   }

   /**
    * Two unrelated effects: the formatted text goes onto the buffer, and the column's int is
    * returned. The buffer is not reset first.
    */
   public static Integer formatAndGetInteger(String formatString, Object[] formatArgs, StringBuffer buffer, Cursor cursor, String columnName) {
      buffer.append(String.format(formatString, formatArgs));
      return cursor.getInt(cursor.getColumnIndex(columnName));
   }

   public static Long getLongColumn(Cursor cursor, String column) {
      // SQL NULL becomes a null Long rather than 0, so callers can tell a missing id from a zero
      // one.
      if (cursor.isNull(cursor.getColumnIndex(column))) {
         return null;
      }
      return cursor.getLong(cursor.getColumnIndex(column));
   }

   public static String concatWithInt(String text, int number) {
      return (new StringBuilder(text)).append(number).toString();
   }

   public static String concat2(String first, String second) {
      return first + second;
   }

   public static String concatThree(String first, String second, String third) {
      return (new StringBuilder(first)).append(second).append(third).toString();
   }

   public static String formatAndGetString(String formatString, Object[] formatArgs, StringBuffer buffer, Cursor cursor, String columnName) {
      buffer.append(String.format(formatString, formatArgs));
      return cursor.getString(cursor.getColumnIndex(columnName));
   }

   public static String appendTwo(StringBuilder builder, String first, String second) {
      builder.append(first);
      builder.append(second);
      return builder.toString();
   }

   public static StringBuilder setTablesAndCreateBuilder(SQLiteQueryBuilder queryBuilder, String optionalTables, String defaultColumns) {
      queryBuilder.setTables(optionalTables);
      return new StringBuilder(defaultColumns);
   }

   public static java.util.Iterator loadInternalServices() {
      try {
         // Yields exactly one provider; any failure while constructing it is rethrown as
         // ServiceConfigurationError with the original as its cause.
         return Arrays.asList(new MainDispatcherFactory[]{new MainDispatcherProvider()}).iterator();
      } catch (Throwable e) {
         throw new ServiceConfigurationError(e.getMessage(), e);
      }
   }

   // The requireNull* checks throw whenever a value is passed that cannot be cast.
   public static void requireNullActivity(Activity activity) {
      if (activity != null) {
         throw new ClassCastException();
      }
   }

   public static void requireNullResult(z0_2 result) {
      if (result != null) {
         throw new ClassCastException();
      }
   }

   public static void requireNullArgument(RipplePosition ripplePosition) {
      if (ripplePosition != null) {
         throw new ClassCastException();
      }
   }

   public static void requireNullObject(Object value) {
      if (value != null) {
         throw new ClassCastException();
      }
   }

   public static void putIntegerFromBuffer(StringBuffer buffer, ContentValues contentValues, String key) {
      // Integer.parseInt throws NumberFormatException for empty text, surrounding whitespace or a
      // value outside the int range, so a record missing a numeric element fails here.
      contentValues.put(key, Integer.parseInt(buffer.toString()));
   }

   public static void putUriExtra(StringBuilder builder, Long rowId, Intent intent, String extraKey) {
      // The row id is appended to whatever Uri prefix the builder already holds, and the parsed
      // result is stored under the extra key.
      builder.append(rowId);
      intent.putExtra(extraKey, Uri.parse(builder.toString()));
   }

   public static java.util.Iterator loadSecondaryServices() {
      try {
         return Arrays.asList(new ExceptionHandler[]{new ExceptionPreHandler()}).iterator();
      } catch (Throwable e) {
         throw new ServiceConfigurationError(e.getMessage(), e);
      }
   }

   public static void failClassCast(Object obj) {
      // Throws whatever it is given, null included; unlike the requireNull checks, it has no case
      // that returns.
      throw new ClassCastException();
   }
}
