// Stand-in for Firebase's event Subscriber (com.google.firebase.events.Subscriber), which no registry
// serves; app.analytics names it app.events.EventPublisher. Only the member it calls.
package app.events;

import java.util.concurrent.Executor;

public interface EventPublisher {
    /** Receives one published event. */
    interface EventHandler<T> {
        void handle(T event);
    }

    /** Has handler called on executor for each event of the type published from now on. */
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
