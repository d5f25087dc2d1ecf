// Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp), which no registry serves;
// app.analytics names it app.firebase.FirebaseApp and calls isDefaultApp() as t() and
// isDataCollectionDefaultEnabled() as s(). Only those two members.
package app.firebase;

public abstract class FirebaseApp {
    /** isDataCollectionDefaultEnabled: whether data collection is on by default. */
    public abstract boolean s();

    /** isDefaultApp: whether this is the app's default Firebase instance. */
    public abstract boolean t();
}
