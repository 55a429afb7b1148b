package pcms2.invoke.ni.nt;

import java.io.File;

/**
 * The file a program's standard output goes to. A null file leaves the output where it was.
 */
public class OutputFileImpl {
    private final File file;

    public OutputFileImpl(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
