package net.midanex.sdk.internal;

import android.support.annotation.NonNull;

/**
 * Creates new RTCC SDK related exceptions.
 * Usage of this class is intended for internal purposes only.
 *
 */
public final class RtccExceptions {

  /**
   * Creates a new {@link NullPointerException}.
   *
   * @param message The message to use.
   * @return A new {@link NullPointerException}.
   */
  public static NullPointerException newNullPointerException(String message) {
    // The factory methods only create the exception; the caller throws it, and the stack trace is
    // captured here at construction.
    NullPointerException ex = new NullPointerException(message);
    hideInternal(ex);
    return ex;
  }

  /**
   * Creates a new {@link IllegalArgumentException}.
   *
   * @param message The message to use.
   * @return A new {@link IllegalArgumentException}.
   */
  public static IllegalArgumentException newIllegalArgumentException(String message) {
    IllegalArgumentException ex = new IllegalArgumentException(message);
    hideInternal(ex);
    return ex;
  }

  /**
   * Creates a new {@link IllegalStateException}.
   *
   * @param message The message to use.
   * @return A new {@link IllegalStateException}.
   */
  public static IllegalStateException newIllegalStateException(String message) {
    IllegalStateException ex = new IllegalStateException(message);
    hideInternal(ex);
    return ex;
  }

  /**
   * Creates a new {@link RuntimeException}.
   *
   * @param message The message to use.
   * @return A new {@link RuntimeException}.
   */
  public static RuntimeException newRuntimeException(String message) {
    RuntimeException ex = new RuntimeException(message);
    hideInternal(ex);
    return ex;
  }

  /**
   * Creates a new {@link RuntimeException}.
   *
   * @param cause The {@link Throwable} containing the cause.
   * @return A new {@link RuntimeException}.
   */
  public static RuntimeException newRuntimeException(Throwable cause) {
    RuntimeException ex = new RuntimeException(cause);
    hideInternal(ex);
    return ex;
  }

  /**
   * Hides any occurrence of {@value #INTERNAL} in the exceptions stack trace.
   *
   * @param ex The {@link RuntimeException} to process.
   */
  private static void hideInternal(@NonNull RuntimeException ex) {
    // getStackTrace returns a copy, so the edited array has to be written back with setStackTrace
    // to take effect.
    StackTraceElement[] trace = ex.getStackTrace();
    if (trace != null) {
      for (int i = 0; i < trace.length; i++) {
        // Matching uses contains on the class name, so classes in any subpackage of the internal
        // package are masked too.
        if (trace[i].getClassName().contains(INTERNAL)) {
          // Masked frames are replaced rather than removed, so the trace keeps its depth, and a
          // line number of -1 shows as unknown.
          trace[i] = new StackTraceElement("****", "****", null, -1);
        }
      }
      ex.setStackTrace(trace);
    }
  }

  // --------------------------------------------------------------------------------------------
  private static final String INTERNAL = "net.midanex.sdk" + '.' + "internal";
}
