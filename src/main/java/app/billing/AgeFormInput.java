package app.billing;

import android.content.ContentValues;

/**
 * Interface for fragments that provide age data
 */

public interface AgeFormInput {
  /**
   * Writes only the keys this form supplies into the shared values.
   */
  void putValues(ContentValues values);
  boolean validate();
  boolean hasInput();
}
