package app.shell;

import java.io.FilterInputStream;
import java.io.IOException;

/** 一个进程的输出流；关掉时连进程一起结束。 */
public final class ProcessInputStream extends FilterInputStream {
    public final Process process;

    public ProcessInputStream(Process process) {
        super(process.getInputStream());
        this.process = process;
    }

    @Override
    public void close() throws IOException {
        // The finally block ends the process even when closing the stream throws.
        try {
            super.close();
        } finally {
            process.destroy();
        }
    }
}
