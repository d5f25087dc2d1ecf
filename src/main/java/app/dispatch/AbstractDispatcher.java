package app.dispatch;

import coroutines.DispatcherCapability;
import coroutines.BaseDispatcher;

/**
 * Subclasses outside this class must go through the marker constructor.
 */
public abstract class AbstractDispatcher extends BaseDispatcher implements DispatcherCapability {
    // The marker only tells this constructor apart from the private one.
    public AbstractDispatcher(support.ConstructorMarker marker) {
        this();
    }

    private AbstractDispatcher() {
    }
}
