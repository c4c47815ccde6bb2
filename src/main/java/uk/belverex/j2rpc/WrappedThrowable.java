/*
 * Turns a Throwable and its whole cause chain into a Jackson-serializable form holding the class
 * name, message, stack trace and a wrapped cause, and later rebuilds the nearest local exception
 * from it. unwrap rebuilds causes first, from the deepest up, then tries the target class's public
 * constructors from richest to poorest. If the class can't be loaded or no constructor works, the
 * wrapper itself stands in for that level.
 */
package uk.belverex.j2rpc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;

/**
 * Used to convert a {@link Throwable} into a JSON serializable structure that can later be restored to the nearest local class match.
 * <p>
 * If no local class match can be restored, this wrapper itself is returned as the representation of the {@link Throwable}.
 */
@JsonIgnoreProperties({"localizedMessage", "suppressed"})
class WrappedThrowable extends Throwable {

  private static final long serialVersionUID = 1L;

  @JsonProperty("className")
  private String className;

  // Each cause is wrapped in turn, so a chain of three throwables becomes three nested wrappers; a
  // null cause ends the recursion.
  public WrappedThrowable(Throwable t) {
    this(t.getClass().getName(), t.getMessage(), t.getStackTrace(), t.getCause() != null ? new WrappedThrowable(t.getCause()) : null);
  }

  // Jackson builds instances through this constructor, and its property names match what
  // Throwable's getters write out, apart from the two ignored ones.
  @JsonCreator
  private WrappedThrowable(
      @JsonProperty("className") String className,
      @JsonProperty("message") String message,
      @JsonProperty("stackTrace") StackTraceElement[] stackTrace,
      @JsonProperty("cause") WrappedThrowable cause) {
    super(message, cause);
    this.className = className;
    setStackTrace(stackTrace);
  }

  public Throwable unwrap() {
    Throwable t = null;

    try {
      Class<? extends Throwable> clazz = Class.forName(className).asSubclass(Throwable.class);
      Throwable cause = getCause() == null ? null : ((WrappedThrowable)getCause()).unwrap();

      // The message is dropped when it equals cause.toString(), the default message
      // Throwable(Throwable) produces; for example, a message "java.io.IOException: x" with that
      // cause gives null, so the cause-only constructor recreates it exactly.
      String message = cause == null || !cause.toString().equals(getMessage()) ? getMessage() : null;

      if (message != null && cause != null) {
        t = tryUnwrap(clazz, new Class[] {String.class, Throwable.class}, message, cause);
      }
      if (t == null && cause != null) {
        t = tryUnwrap(clazz, new Class[] {Throwable.class}, cause);
      }
      if (t == null && message != null) {
        t = tryUnwrap(clazz, new Class[] {String.class}, message);
      }
      if (t == null) {
        t = tryUnwrap(clazz, new Class[] {});
      }
    }
    catch (ClassNotFoundException e) {
      // Just fall through...
    }
    if (t == null) {
      t = this;
    }

    // The rebuilt exception takes the wrapped stack trace, so it shows where the error was first
    // thrown rather than where unwrap ran.
    t.setStackTrace(getStackTrace());

    return t;
  }

  // Returns null when no public constructor has these parameter types or construction throws,
  // which lets unwrap try the next shape.
  private Throwable tryUnwrap(Class<? extends Throwable> clazz, Class<?>[] parameterTypes, Object ... initargs) {
    Throwable t = null;

    try {
      t = clazz.getConstructor(parameterTypes).newInstance(initargs);
    }
    catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
      // Just fall through...
    }
    return t;
  }

  @Override
  public String toString() {
    // This mirrors Throwable's "class: message" format using the wrapped class name, which the
    // check in unwrap relies on when a cause stays wrapped.
    return getMessage() != null ? className + ": " + getMessage() : className;
  }

}
