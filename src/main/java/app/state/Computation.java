/*
 * Abstract ValueHolder whose subclasses supply their value through compute.
 */
package app.state;

import app.holder.ValueHolder;

public abstract class Computation implements ValueHolder {

    public Computation() {
        super();
    }

    public abstract Object compute();
}
