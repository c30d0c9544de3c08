/*
 * Runs the TestFPGA program on an emulated Iguana with a 64x128 mux, with FIRMWARE1 and FIRMWARE2
 * set to standard and tfm and three iterations, and checks its printed summary. All three sessions
 * must open without error, none may be refused with a platform error, and no fatal error may be
 * printed.
 */
package fr.m2m.tests;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs in a JVM of its own (Surefire reuseForks=false): the hook must be in place before
 * DataProviderAPI loads.
 */
public class TestFPGATest {

    @Test
    public void countsEveryOpenThroughTheInjectedHook() throws Exception {
        System.setProperty("PLATFORM", "IGUANA");
        System.setProperty("EMULATION", "true");
        System.setProperty("MUX_US", "MUX_64x128");
        System.setProperty("FIRMWARE1", "standard");
        System.setProperty("FIRMWARE2", "tfm");
        System.setProperty("ITERATION_COUNT", "3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Standard output is captured, not the error stream, since the summary lines checked below
        // are printed there.
        System.setOut(new PrintStream(out, true));
        try {
            TestFPGA.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String printed = out.toString();
        Assert.assertTrue(printed, printed.contains("@ # 3 iterations"));
        // The expected strings follow the summary's exact format: 3 of 3 prints as 100.00% and 0
        // as a padded 0.00%.
        Assert.assertTrue(printed, printed.contains("@ # 3 (100.00%) {DPC_Session_NoError}"));
        Assert.assertTrue(printed, printed.contains("@ # 0 (  0.00%) {DPC_Session_PlatformError}"));
        Assert.assertFalse(printed, printed.contains("FATAL ERROR"));
    }
}
