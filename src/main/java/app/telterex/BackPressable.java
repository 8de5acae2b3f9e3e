/*
 * Lets a fragment react when a back key release is forwarded to it.
 */
package app.telterex;

public interface BackPressable {
    void onBackRequested();
}
