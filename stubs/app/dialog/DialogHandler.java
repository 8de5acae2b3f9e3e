// Stand-in for a play-services dialog handler type (a type only here).
package app.dialog;

public class DialogHandler {
}
