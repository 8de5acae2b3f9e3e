/*
 * Lets a fragment or activity receive the login dialog's entered credentials or its cancellation.
 */
package app.billing;

public interface AuthDialogCallbacks {

    void onCredentialsEntered(String username, String password);
    void onLoginCancelled();

}
