package pcms2.invoke.ni.nt;

import java.io.File;

import pcms2.services.invoke.NativeInvokeService;

/**
 * What the native invocation reads. Limits are in milliseconds and bytes, 0 meaning none; a null
 * outputFile leaves standard output as it is.
 */
public class InvocationRequestNT {
    final String executable;
    final String[] arguments;
    final String directory;
    final long timeLimit;
    final long memoryLimit;
    final String outputFile;
    final long idlenessLimit;
    final double requiredUtilization;

    /**
     * The two middle values are always null here and are not kept.
     */
    public InvocationRequestNT(NativeInvokeService.Request request, Object unused1, Object unused2,
            long idlenessLimit, double requiredUtilization) {
        executable = request.executable;
        arguments = request.arguments;
        directory = request.directory.getPath();
        timeLimit = request.timeLimit;
        memoryLimit = request.memoryLimit;
        File output = request.outputFile == null ? null : request.outputFile.getFile();
        outputFile = output == null ? null : output.getPath();
        this.idlenessLimit = idlenessLimit;
        this.requiredUtilization = requiredUtilization;
    }
}
