/*
 * Runs a process through a native library loaded when the class initializes; the native call fills
 * a result object whose fields are copied into a Result.
 */
package pcms2.invoke.ni.nt;

import pcms2.services.invoke.NativeInvokeService;

public class InvokeNT implements NativeInvokeService {
    public static final long DEFAULT_IDLENESS_LIMIT = 10000;
    public static final double DEFAULT_REQUIRED_UTILIZATION = 0.05;

    private static final String INVOKE_NT_LIBRARY = "invoke";

    static {
        // If the native library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary(INVOKE_NT_LIBRARY);
    }

    public native void invoke(InvocationRequestNT req, InvocationCallback callback, InvocationResultNT result);

    public Result invoke(Request request) {
        // Applies the default idleness limit and required utilization, with both extra arguments
        // null and no callback.
        InvocationRequestNT req = new InvocationRequestNT(request, null, null, DEFAULT_IDLENESS_LIMIT, DEFAULT_REQUIRED_UTILIZATION);
        InvocationResultNT result = new InvocationResultNT();
        invoke(req, null, result);
        return new Result(result.outcome, result.terminated, result.exitCode, result.timeConsumed, result.memoryConsumed);
    }
}
