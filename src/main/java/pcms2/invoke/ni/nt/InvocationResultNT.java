package pcms2.invoke.ni.nt;

import pcms2.services.Outcome;

/**
 * Filled in place by the native invocation: time in milliseconds of CPU, memory as peak bytes.
 */
public class InvocationResultNT {
    public Outcome outcome;
    public boolean terminated;
    public int exitCode;
    public long timeConsumed;
    public long memoryConsumed;
}
