package app.dispatch;

import android.os.Looper;

import factory.ChannelEntry2;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import coroutines.BaseDispatcher;

public final class AndroidMainDispatcherFactory implements ChannelEntry2 {
    @Override
    public BaseDispatcher createDispatcher(List list) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Looper mainLooper = Looper.getMainLooper();
        // Without a main looper no dispatcher can be built, so creation fails instead of returning
        // a fallback.
        if (mainLooper != null) {
            return new LooperDispatcher(MeasurementSample.fromLooper(mainLooper, true), null, 2, null);
        }
        throw new IllegalStateException("The main looper is not available".toString());
    }

    @Override
    public int getLoadPriority() {
        return 1073741823;
    }

    @Override
    public String getMissingDispatcherMessage() {
        // The text points to the test module's Dispatchers.setMain as a substitute main
        // dispatcher.
        return "For tests Dispatchers.setMain from kotlinx-coroutines-test module can be used";
    }
}
