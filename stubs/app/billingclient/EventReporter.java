// Stand-in for Google Play Billing's event reporter held by the client (also called playstore.EventLogger; callers point here).
package app.billingclient;

public final class EventReporter extends androidx.activity.result.d_2 {
}
