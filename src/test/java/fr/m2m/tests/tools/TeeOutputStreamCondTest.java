/*
 * Checks that TeeOutputStreamCond copies every printed line to its second stream, but only the
 * lines marked with @ (at their start or end here) to its first. The autoflushing PrintStream
 * pushes each println through at once.
 */
package fr.m2m.tests.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

public class TeeOutputStreamCondTest {

    @Test
    public void markedLinesReachTheConsoleAndEveryLineTheFile() {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(new TeeOutputStreamCond(console, file), true);

        ps.println("@ END OF TEST");
        ps.println("[INFO] Iteration #1");
        ps.println("# stats @");

        String nl = System.lineSeparator();
        Assert.assertEquals("@ END OF TEST" + nl + "# stats @" + nl, console.toString());
        Assert.assertEquals("@ END OF TEST" + nl + "[INFO] Iteration #1" + nl + "# stats @" + nl, file.toString());
    }
}
