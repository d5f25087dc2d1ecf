// Stand-in for the Play services Tasks API (com.google.android.gms.tasks.OnCompleteListener), which
// no registry serves; the app imports it as v1.OnCompleteListener.
package v1;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
