package com.cyrelor.base.logging;

import android.util.Log;

/**
 * Logging tree that only passes error-priority messages on to the base tree.
 */
public class ErrorLogTree extends timber.log.Timber.DebugTree {

  @Override public void log(int priority, String tag, String message, Throwable t) {
    // Only priority exactly Log.ERROR passes; Log.ASSERT, though higher, is dropped too.
    if (priority == Log.ERROR) {
      super.log(priority, tag, message, t);
    }
  }

}
