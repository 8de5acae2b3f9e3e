/*
 * A Supplier that creates a new operation fragment on each get(), choosing the fragment class from
 * the kind fixed at construction. Kinds 2 to 9 each map to one specialised fragment, for example 3
 * to OphthalmologyFragment and 9 to NeuroOperationFragment.
 */
package app.factory;

import app.ui.operation.DefaultOperationFragment;
import app.ui.operation.NeuroOperationFragment;
import app.ui.operation.OperationGeneralFragment;
import app.ui.operation.OphthalmologyFragment;
import app.ui.operation.OralOperationFragment;
import app.ui.operation.OrthoOperationFragment;
import app.ui.operation.OtoOperationFragment;
import app.ui.operation.PaedOperationFragment;
import app.ui.operation.PlasticOperationFragment;

import java.util.function.Supplier;

public final class ComponentSupplier implements Supplier {
    public final int kind;

    public ComponentSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        // Nothing is cached, so a caller that needs one shared fragment must keep the returned
        // object itself. Kinds 0 and 1 both produce DefaultOperationFragment.
        switch (this.kind) {
            case 0:
                return new DefaultOperationFragment();
            case 1:
                return new DefaultOperationFragment();
            case 2:
                return new OperationGeneralFragment();
            case 3:
                return new OphthalmologyFragment();
            case 4:
                return new OralOperationFragment();
            case 5:
                return new OrthoOperationFragment();
            case 6:
                return new OtoOperationFragment();
            case 7:
                return new PaedOperationFragment();
            case 8:
                return new PlasticOperationFragment();
            case 9:
                return new NeuroOperationFragment();
            // Any kind outside 0 to 9 falls back to the default fragment, the same as kinds 0 and 1.
            default:
                return new DefaultOperationFragment();
        }
    }
}
