/*
 * Holds calls that need API 26 or 33 in separate static methods, so callers can reach them behind
 * their own version checks while this class carries the target-API marks.
 */
package com.dordalio.filmiking;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.window.OnBackInvokedDispatcher;

/** Calls that only exist on newer Android versions, kept apart from their callers. */
@TargetApi(26)
public final class NewerApis {
  public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  @TargetApi(33)
  public static OnBackInvokedDispatcher backDispatcher(MainActivity act) {
    return act.getOnBackInvokedDispatcher();
  }
}
