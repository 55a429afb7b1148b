package pcms2.invoke.ni.nt;

/**
 * Callback of the native invocation. This project always passes null.
 */
public interface InvocationCallback {
}
