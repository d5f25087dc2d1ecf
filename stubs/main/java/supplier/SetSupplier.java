// Stand-in for the Firebase components' Provider (com.google.firebase.inject.Provider), which no
// registry serves; collect.LazySetUnion names it supplier.SetSupplier. Only the member it calls.
package supplier;

public interface SetSupplier<T> {
    /** Provides the value, built on first use where the provider is lazy. */
    T get();
}
