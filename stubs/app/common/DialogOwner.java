// Stand-in for a play-services dialog holder (zaab's owner) with its handler.
package app.common;

public class DialogOwner {
    public Object handler;
}
