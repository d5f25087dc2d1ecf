// Stand-in for Play services' internal Handler base class (in com.google.android.gms.internal.common),
// which no registry serves; app.client.ConnectionHandler names it app.internal.BaseHandler.
package app.internal;

import android.os.Handler;
import android.os.Looper;

/** A Handler bound to the given looper. */
public class BaseHandler extends Handler {
    public BaseHandler(Looper looper) {
        super(looper);
    }
}
