// Stand-in for Play services' DialogRedirect (com.google.android.gms.common.internal.DialogRedirect),
// which no registry serves; app.client.StartActivityResult names it OperationTask and its redirect()
// execute(). Only that member.
package app.client;

/** An action run when the user accepts a resolution dialog. */
public abstract class OperationTask {
    public abstract void execute();
}
