// Stand-in for Play services' Preconditions (com.google.android.gms.common.internal.Preconditions),
// which no registry serves; app.client and app.analytics call its checkNotNull as i(..).
package app.client;

public final class Preconditions {
    private Preconditions() {
    }

    /** checkNotNull: returns the reference, or throws NullPointerException when it is null. */
    public static <T> T i(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
