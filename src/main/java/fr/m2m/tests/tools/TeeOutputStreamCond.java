/*
 * Splits output between a full log and the console. The file stream gets every byte at once.
 * Console bytes are gathered per line and sent only when the line ends and held an '@'.
 */
package fr.m2m.tests.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte to the file stream, and each line that holds an '@' to the console stream too.
 */
public class TeeOutputStreamCond extends OutputStream {
    private final OutputStream console;
    private final OutputStream file;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean lineMarked;

    public TeeOutputStreamCond(OutputStream console, OutputStream file) {
        this.console = console;
        this.file = file;
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
        toConsole(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
        for (int i = off; i < off + len; i++) {
            toConsole(b[i]);
        }
    }

    private void toConsole(int b) throws IOException {
        line.write(b);
        // An '@' anywhere marks the line: "a@b\n" reaches the console, "ab\n" does not. Bytes
        // above 127 arrive negative, but ByteArrayOutputStream keeps their low eight bits.
        lineMarked |= b == '@';
        if (b == '\n') {
            if (lineMarked) {
                // A line without its final newline stays buffered, so flush and close never send
                // it.
                line.writeTo(console);
            }
            line.reset();
            lineMarked = false;
        }
    }

    @Override
    public void flush() throws IOException {
        file.flush();
        console.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        // Only the file is closed; the console stream is left open.
        file.close();
    }
}
