// Stand-in for Firebase's DataCollectionDefaultChange event (com.google.firebase), which no registry
// serves; app.analytics subscribes to it as app.firebase.DataCollectionEvent and reads nothing of it.
package app.firebase;

/** Published when the app's default for data collection changes. */
public final class DataCollectionEvent {
}
