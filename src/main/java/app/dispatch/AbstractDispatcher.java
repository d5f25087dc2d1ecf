package app.dispatch;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Subclasses outside this class must go through the marker constructor.
 */
public abstract class AbstractDispatcher extends MainCoroutineDispatcher implements Delay {
    // The marker only tells this constructor apart from the private one.
    public AbstractDispatcher(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }

    private AbstractDispatcher() {
    }
}
