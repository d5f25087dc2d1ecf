/*
 * Creates one process-wide connector on first use, guarded by double-checked locking on a volatile
 * field, and wraps the MeasurementApi returned by a factory call that receives the context and a
 * Bundle. Method a forwards user properties and method b forwards events to that API, but only
 * after static checks on origin, name and params pass. The first successful getInstance call fixes
 * the instance, so later calls get the same object whatever arguments they pass.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import app.client.Preconditions;
import app.events.EventPublisher;
import app.firebase.DataCollectionEvent;
import app.firebase.FirebaseApp;
import app.measurement.MeasurementApi;

import com.google.android.gms.internal.measurement.g2_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
  /**
   * Volatile is required so that a thread seeing a non-null value through the unlocked first check
   * also sees a fully constructed object.
   */
  private static volatile AnalyticsConnector instance;
  private final MeasurementApi appMeasurement;
  final Map listeners;

  private AnalyticsConnectorImpl(MeasurementApi appMeasurement) {
    Preconditions.i(appMeasurement);
    this.appMeasurement = appMeasurement;
    this.listeners = new ConcurrentHashMap();
  }

  public static AnalyticsConnector getInstance(
          FirebaseApp firebaseApp,
          Context context,
          EventPublisher publisher) {
    Preconditions.i(firebaseApp);
    Preconditions.i(context);
    Preconditions.i(publisher);
    Preconditions.i(context.getApplicationContext());
    // The outer check skips the lock once the instance exists. The inner check stops two threads
    // that both saw null from each creating an instance.
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        if (instance == null) {
          // The capacity of 1 matches the single boolean added below. When firebaseApp.t() is
          // false, the bundle stays empty.
          Bundle bundle = new Bundle(1);
          if (firebaseApp.t()) {
            publisher.subscribe(
                    DataCollectionEvent.class, Runnable::run,
                    subscriber -> {
                      throw null;
                    });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.s());
          }
          // The instance is only assigned here, so the arguments of later getInstance calls never
          // reach the connector.
          instance = new AnalyticsConnectorImpl(g2_2.f(context, null, null, null, bundle).v());
        }
      }
    }
    return instance;
  }

  @Override
  public void a(String origin, String name, Object value) {
    if (com.google.firebase.analytics.connector.internal.a_2.e(origin) && com.google.firebase.analytics.connector.internal.a_2.c(origin, name)) {
      appMeasurement.setUserProperty(origin, name, value);
    }
  }

  @Override
  public void b(String origin, String name, Bundle params) {
    // A null params becomes an empty Bundle, so the checks and logEvent never receive null.
    if (params == null) {
      params = new Bundle();
    }

    if (com.google.firebase.analytics.connector.internal.a_2.e(origin)) {
      if (com.google.firebase.analytics.connector.internal.a_2.b(name, params)) {
        if (com.google.firebase.analytics.connector.internal.a_2.d(origin, name, params)) {
          com.google.firebase.analytics.connector.internal.a_2.a(origin, name, params);
          appMeasurement.logEvent(origin, name, params);
        }
      }
    }
  }

}
