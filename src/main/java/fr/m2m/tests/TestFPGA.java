/*
 * Runs a firmware-switching soak test on the capture HAL, configured through system properties.
 * Before any HAL call, it uses bytecode insertion to hook a session-error callback into a HAL
 * class. It then loops: open the firmware, optionally apply a settings file and read frames, close
 * it, and switch to the other firmware category. Errors from the hook, and frame errors found
 * locally, both go through onDispatchSessionErrorCode, which counts them in sessionErrorMap and
 * may pause for a key press. Timing and error tallies are printed every ten iterations and once
 * more at the end.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EPowerSaveMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.tests.tools.TeeOutputStreamCond;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class TestFPGA {
    public static void main(String[] args) throws IOException {
        // Disable log
        LogSettings.LOG_ACQUISITION_INFO = false;
        LogSettings.LOG_FIR_FREQUENCY = false;

        testFPGA();
    }

    /**
     * Sends both System.out and System.err through one autoflushing PrintStream over a
     * TeeOutputStreamCond built from the original System.out and a FileOutputStream on logFile.
     * The "log" folder is created relative to the working directory, but logFile is opened as
     * given. If its parent folder is missing, the FileNotFoundException is rethrown unchecked.
     */
    private static void intializeStdStreamToLogFile(String logFile) {
        try {
            // create folder
            File dir = new File("log");
            // Check if folder/dir existing
            if (!dir.exists()) {
                // create folder/dir
                dir.mkdirs();
            }
            // Redirect standard streams to log file
            PrintStream ps = new PrintStream(new TeeOutputStreamCond(
                    System.out, new FileOutputStream(logFile)), true);
            // Err shares the same stream as out, so lines from both land in the file in the order
            // they are written.
            System.setOut(ps);
            System.setErr(ps);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Error kinds tallied by the test. String codes from the hooked HAL method are converted with
     * valueOf, so they must equal one of these constant names exactly or IllegalArgumentException
     * is thrown.
     */
    private enum EDPCSessionErrorEx {
        DPC_Session_NoError,              // No error
        DPC_Session_FPGAError,
        DPC_Session_FPGA_DDRError,
        DPC_Session_GenericError,
        DPC_Session_GPIOError,
        DPC_Session_PlatformError,
        DPC_NoDisplayFrame,
        DPC_BadFrame,
    }

    /**
     * Count per error kind, seeded with zeros in testFPGA and printed by printStats. Being a
     * HashMap, its print order does not follow declaration order.
     */
    private static Map<EDPCSessionErrorEx, Integer> sessionErrorMap = new HashMap<>();
    /**
     * Error kinds that pause the run, filled from the BREAK_ON property.
     */
    private static Set<EDPCSessionErrorEx> sessionErrorBreakSet = new HashSet<>();

    /**
     * Target of the code inserted into the HAL, which passes the error as its name string.
     */
    public static void onDispatchSessionErrorCode(boolean lastSessionOpened, String lastErrCodeName, int nRetry) {
        onDispatchSessionErrorCode(lastSessionOpened, EDPCSessionErrorEx.valueOf(lastErrCodeName), nRetry);
    }

    /**
     * The switch lists every constant, so every dispatched code is counted; three DPC_BadFrame
     * calls take its count from 0 to 3. If the code is in sessionErrorBreakSet, a banner is
     * printed and System.in.read() blocks until a byte arrives on stdin, which on a console
     * usually means Enter.
     */
    public static void onDispatchSessionErrorCode(boolean lastSessionOpened, EDPCSessionErrorEx lastErrCode, int nRetry) {
        // Global stats
        switch (lastErrCode) {
            case DPC_Session_NoError:
            case DPC_Session_GenericError:
            case DPC_Session_FPGAError:
            case DPC_Session_FPGA_DDRError:
            case DPC_NoDisplayFrame:
            case DPC_BadFrame:
            case DPC_Session_GPIOError:
            case DPC_Session_PlatformError:
                // getOrDefault starts at zero any code that was not seeded, such as frame errors
                // when settings are off.
                Integer count = sessionErrorMap.getOrDefault(lastErrCode, 0);
                sessionErrorMap.put(lastErrCode, count + 1);
                break;
        }
        if (sessionErrorBreakSet.contains(lastErrCode)) {
            LogSettings.printLn("@ ######################### BREAKPOINT #######################");
            LogSettings.printLn("@ " + lastErrCode.name() + " occured !");
            LogSettings.printLn("@ ############################################################");
            LogSettings.printLn("@ Press a key to continue ...");
            try {
                //noinspection ResultOfMethodCallIgnored
                System.in.read();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void testFPGA() throws IOException {
        // GEK_APP_HOME must be set, since new File(null) throws NullPointerException;
        // ITERATION_COUNT, PLATFORM, MUX_US, FIRMWARE1 and FIRMWARE2 are also required.
        final File appHome = new File(System.getenv("GEK_APP_HOME"));
        // Inputs
        boolean emulation = Boolean.parseBoolean(System.getProperty("EMULATION", "false"));
        EnumPlatform platform = getPlatform(System.getProperty("PLATFORM"), emulation);
        EnumMuxUS muxUs = getMuxUs(System.getProperty("MUX_US"));
        EnumFirmwareCategory fw1 = getFirmwareCategory(System.getProperty("FIRMWARE1"));
        EnumFirmwareCategory fw2 = getFirmwareCategory(System.getProperty("FIRMWARE2"));
        // A negative ITERATION_COUNT makes the loop below run until something throws.
        int nIte = Integer.parseInt(System.getProperty("ITERATION_COUNT"));
        boolean usePowerManagement = Boolean.parseBoolean(System.getProperty("USE_POWER_MANAGEMENT"));
        boolean useSettings = Boolean.parseBoolean(System.getProperty("USE_SETTINGS"));
        String settingsFile1 = System.getProperty("SETTINGS_FILE1");
        String settingsFile2 = System.getProperty("SETTINGS_FILE2");
        String logFile = System.getProperty("LOGFILE");
        String breakOn = System.getProperty("BREAK_ON", "");
        String halRootDir = System.getProperty("HAL_ROOT", "");

        // The redirect comes first, so the banner and all later output reach the log.
        if (logFile != null) {
            intializeStdStreamToLogFile(logFile);

            System.out.println("@");
        }

        // Inserts a call at the start of dispatchSessionErrorCode(boolean, String, int) that
        // forwards its arguments here; the inserted source refers to the target's parameters by
        // name. The commit follows immediately, before the HAL is obtained, because toClass cannot
        // define a class the class loader has already loaded.
        decorateClass("fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI",
                "dispatchSessionErrorCode",
                new String[] {  "boolean", "java.lang.String", "int"},
                TestFPGA.class.getName()+".onDispatchSessionErrorCode(sessionOpened, lastErrCodeName, nRetry);");
        commitAllClassDecoration();

        // BREAK_ON is a comma-separated list of constant names, trimmed and case-sensitive.
        // ALL_ERROR, in any case, adds every constant including DPC_Session_NoError, which then
        // also pauses whenever that code is dispatched. For example, "DPC_BadFrame,
        // DPC_NoDisplayFrame" pauses on both frame errors.
        if (!breakOn.isEmpty()) {
            String[] errorNames = breakOn.split(",");
            for (String errorName : errorNames) {
                errorName = errorName.trim();
                if (errorName.equalsIgnoreCase("ALL_ERROR")) {
                    for (EDPCSessionErrorEx e : EDPCSessionErrorEx.values()) {
                        sessionErrorBreakSet.add(e);
                    }
                } else {
                    sessionErrorBreakSet.add(EDPCSessionErrorEx.valueOf(errorName));
                }
            }
        }

        // Detail args
        LogSettings.printLn("@Test on " + platform + "  " + muxUs + "   Fw1=" + fw1 + "  Fw2=" + fw2 + " usePowerManagement="+usePowerManagement);

        // HAL_ROOT overrides the default HAL folder under GEK_APP_HOME; the same folder is passed
        // for all three directory arguments.
        File halDir = halRootDir.isEmpty() ? new File(appHome, "HAL") : new File(halRootDir);
        IHAL theHAL = CaptureHalApiProvider.getHAL();
        theHAL.initialize(halDir, halDir, halDir, platform, muxUs);

        // Clear error detail
        for (EDPCSessionErrorEx ex : EDPCSessionErrorEx.values()) {
            // If system setting not used
            // Do not take in account frame errors
            if (useSettings || (ex != EDPCSessionErrorEx.DPC_BadFrame && ex != EDPCSessionErrorEx.DPC_NoDisplayFrame)) {
                // Seeding zeros makes each kind appear in the stats even if it never occurs. Frame
                // errors are seeded only when settings are used, because frames are read only
                // then.
                sessionErrorMap.put(ex, 0);
            }
        }

        // Select firmware
        theHAL.selectFirmware(fw1);

        // Without power management, the save mode is set to None once here. With it, None is set
        // before each open and Level_1 after each close inside the loop.
        if (!usePowerManagement) {
            theHAL.setPowerSaveMode(EPowerSaveMode.None);
        }

        int iteration = 0;
        // Slots hold min, max and running sum in ms, and the sum is divided by the iteration count
        // only when printed. Starting min at +∞ and max at −∞ lets the first sample set both.
        double[] openMinMaxAvgMs = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, 0};
        // Progress headers and stats are emitted every ten iterations.
        int statsPeriod = 10;
        LogSettings.Chrono chrono = new LogSettings.Chrono();

        double[] iterationMinMaxAvgMs = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, 0};
        LogSettings.Chrono statsChrono = new LogSettings.Chrono();

        String fatalErrorMsg = null;
        try {
            while (nIte < 0 || iteration < nIte) {
                statsChrono.start();

                if (iteration % statsPeriod == 0) {
                    System.err.println("@");
                    LogSettings.printLn("[INFO] @Iteration #" + iteration + " to " + (iteration + statsPeriod) + " (of " + nIte + ") in progress...");
                }

                LogSettings.printLn("[INFO] Iteration #" + iteration);

                // The timed span includes the power-save switch when power management is on, so
                // the open-delay stats cover both calls.
                chrono.start();
                if (usePowerManagement)
                    theHAL.setPowerSaveMode(EPowerSaveMode.None);

                theHAL.openFirmware();
                chrono.stop();
                if (openMinMaxAvgMs[0] > chrono.getDeltaMs()) openMinMaxAvgMs[0] = chrono.getDeltaMs();
                if (openMinMaxAvgMs[1] < chrono.getDeltaMs()) openMinMaxAvgMs[1] = chrono.getDeltaMs();
                openMinMaxAvgMs[2] += chrono.getDeltaMs();

                if (useSettings) {
                    // Even iterations load SETTINGS_FILE1 and odd ones SETTINGS_FILE2, matching
                    // the firmware in use. Iteration 0 runs fw1, its end selects fw2 for iteration
                    // 1, and the end of iteration 1 selects fw1 again.
                    String fileName = iteration % 2 == 0 ? settingsFile1 : settingsFile2;

                    // Apply settings
                    theHAL.configure(theHAL.loadSettings(new File(fileName)));
                    // Visu
                    IAcquisitionEngine acqVisu = theHAL.getAcquisitionEngine();
                    acqVisu.start(EAcquisitionMode.VISUALIZATION);

                    // Reads up to five frames: the do-while runs with retry at 5, 4, 3, 2 and 1.
                    // On a failure retry is set to 0, so --retry yields -1 and that pass is the
                    // last.
                    int retry = 5;
                    do {
                        long beginTime = System.currentTimeMillis();
                        // Polls every 5 ms for up to 5000 ms. On timeout it still calls
                        // lockVisualizationData, and a null result is handled as no display frame.
                        while (!acqVisu.hasDataReady() && (System.currentTimeMillis() - beginTime < 5000)) {
                            sleep(5);
                        }

                        IFrame frame = acqVisu.lockVisualizationData();

                        if (frame == null) {
                            LogSettings.printLn("##############################################");
                            LogSettings.printLn("No display frame (Timeout 5s)!");
                            LogSettings.printLn("##############################################");
                            retry = 0;
                            // Reported through the same dispatcher as hooked HAL errors, so it is
                            // counted and can trigger a breakpoint.
                            onDispatchSessionErrorCode(true, EDPCSessionErrorEx.DPC_NoDisplayFrame, 0);
                        } else {
                            int dword = frame.getBufferView(0, 4).getInt();

                            // A frame is accepted only if the int in its first four bytes equals
                            // this constant; anything else counts as DPC_BadFrame.
                            if (dword != 0xFFCEACEA) {
                                LogSettings.printLn("##############################################");
                                LogSettings.printLn("[FAIL] Bad frame !");
                                LogSettings.printLn("##############################################");
                                retry = 0;
                                onDispatchSessionErrorCode(true, EDPCSessionErrorEx.DPC_BadFrame, 0);
                            } else {
                                // The ints at byte offsets 16 and 32 are logged as frame number
                                // and time.
                                LogSettings.printLn("Frame #" + frame.getBufferView(16, 4).getInt(0) + "  time=" + frame.getBufferView(32, 4).getInt(0));
                            }
                        }

                        // Only a frame that was actually locked is unlocked.
                        if (frame != null) {
                            acqVisu.unlockVisualizationData();
                        }
                    } while (--retry > 0);

                    acqVisu.stop();
                }

                // The firmware is closed and unselected before the other category is selected
                // below.
                theHAL.closeFirmware();

                if (usePowerManagement)
                    theHAL.setPowerSaveMode(EPowerSaveMode.Level_1);

                theHAL.unselectFirmware();

                // After an even iteration fw2 is selected, after an odd one fw1, so the two
                // categories alternate.
                theHAL.selectFirmware(iteration % 2 == 0 ? fw2 : fw1);

                // The counter rises before the stats check, so stats print after iterations 10, 20
                // and so on.
                iteration++;
                statsChrono.stop();
                if (iterationMinMaxAvgMs[0] > statsChrono.getDeltaMs()) iterationMinMaxAvgMs[0] = statsChrono.getDeltaMs();
                if (iterationMinMaxAvgMs[1] < statsChrono.getDeltaMs()) iterationMinMaxAvgMs[1] = statsChrono.getDeltaMs();
                iterationMinMaxAvgMs[2] += statsChrono.getDeltaMs();

                if (iteration % statsPeriod == 0) {
                    printStats(iteration, openMinMaxAvgMs, iterationMinMaxAvgMs);
                }
            }

            if (!usePowerManagement)
                theHAL.setPowerSaveMode(EPowerSaveMode.None);
        } catch (Throwable ex) {
            // Any Throwable ends the loop, including interruption from sleep or a stdin failure
            // during a breakpoint. The message is kept and printed after the final stats, with
            // each stack-trace line prefixed by '@' like the summary lines.
            StringBuilder sb = new StringBuilder();
            sb.append("@--------------------------------------------------------------------------------\n");
            sb.append("@------------------------------- FATAL ERROR ------------------------------------\n");
            sb.append("@--------------------------------------------------------------------------------\n");
            sb.append("@ Fail to communicate with firmware !\n");
            sb.append("@ " + generateStackTrace(ex).replaceAll("\n", "\n@") + "\n");
            sb.append("@--------------------------------------------------------------------------------");
            fatalErrorMsg = sb.toString();

            // The failed iteration is counted, so percentages and averages divide by it, although
            // its times were not added to the sums.
            iteration++;
        }

        // This runs whether the loop finished or failed; the loop always leaves a firmware
        // selected, so it is unselected before terminate.
        theHAL.unselectFirmware();
        theHAL.terminate();

        System.out.println("@");
        System.out.println("@");
        System.out.println("@ END OF TEST");
        System.out.println("@");
        printStats(iteration, openMinMaxAvgMs, iterationMinMaxAvgMs);

        if (fatalErrorMsg != null)
            System.out.println(fatalErrorMsg);

        System.out.flush();
        System.err.flush();
    }

    /**
     * Renders the full stack trace into a string; closing the PrintWriter flushes it into the
     * StringWriter.
     */
    private static String generateStackTrace(Throwable ex){
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    /**
     * Each error percentage is count*100/iteration, so 3 of 40 prints "  7.50%". Times are
     * converted from ms to seconds, and averages are sum/iteration: an open-time sum of 12000 ms
     * over 10 iterations prints 1.20s.
     */
    private static void printStats(int iteration, double[] openMinMaxAvgMs, double[] iterationMinMaxAvgMs) {
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ # " + iteration + " iterations");
        sessionErrorMap.forEach((eDPCSessionErrorEx, integer) -> System.out.println("@ # " + integer + " (" + String.format("%6.2f", (integer * 100.0 / iteration)) + "%) {" + eDPCSessionErrorEx.name() + "}"));
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ OpenSession delay:");
        System.out.println(String.format("@  # Min: %.2fs", openMinMaxAvgMs[0] / 1000));
        System.out.println(String.format("@  # Max: %.2fs", openMinMaxAvgMs[1] / 1000));
        System.out.println(String.format("@  # Avg: %.2fs", openMinMaxAvgMs[2] / 1000 / iteration));
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ Iteration delay:");
        System.out.println(String.format("@  # Min: %.2fs", iterationMinMaxAvgMs[0] / 1000));
        System.out.println(String.format("@  # Max: %.2fs", iterationMinMaxAvgMs[1] / 1000));
        System.out.println(String.format("@  # Avg: %.2fs", iterationMinMaxAvgMs[2] / 1000 / iteration));
        System.out.println("@--------------------------------------------------------------------------------");
    }

    /**
     * Wraps Thread.sleep and turns interruption into an unchecked exception, which the test loop's
     * catch then handles as fatal.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects PC_NO_EMU, AUTO and PANTHER with UnsupportedOperationException. When emulation is
     * on, the chosen platform is mapped to its emulated equivalent.
     */
    private static EnumPlatform getPlatform(String token, boolean emulation) {
        final EnumPlatform noEmuPlatform = EnumPlatform.parseString(token);
        switch (noEmuPlatform) {
            case PC_NO_EMU:
            case AUTO:
            case PANTHER:
                throw new UnsupportedOperationException();
        }
        return emulation ? noEmuPlatform.getEquivalentPlatformEmu() : noEmuPlatform;
    }

    /**
     * MUX_AUTO is rejected, so an explicit mux value is required.
     */
    private static EnumMuxUS getMuxUs(String token) {
        final EnumMuxUS eMuxUS = EnumMuxUS.parseString(token);
        if (eMuxUS == EnumMuxUS.MUX_AUTO) {
            throw new UnsupportedOperationException();
        }
        return eMuxUS;
    }

    /**
     * Maps FIRMWARE1 or FIRMWARE2 case-insensitively, so "TFM_HR" and "tfm_hr" both give TFM_HR;
     * any other name throws UnsupportedOperationException.
     */
    private static EnumFirmwareCategory getFirmwareCategory(String token) {
        switch (token.toLowerCase()) {
            case "standard":
                return EnumFirmwareCategory.STANDARD;
            case "tfm":
                return EnumFirmwareCategory.TFM;
            case "tfm_hr":
                return EnumFirmwareCategory.TFM_HR;
            case "atfm":
                return EnumFirmwareCategory.ATFM;
        }
        throw new UnsupportedOperationException();
    }

    // --- Decoration -----------------------------------------------------------------------------------------------------------------------------------------

    private static final ClassPool CLASS_POOL = ClassPool.getDefault();
    /**
     * Classes edited but not yet loaded, keyed by name. Several hooks on one class therefore share
     * a single CtClass and are loaded together at commit.
     */
    private static final Map<String, CtClass> decorateClasses = new HashMap<>();

    /**
     * Resolves the parameter type names through the default pool to pick the overload, then
     * compiles instructions and inserts them at the start of the method body. An unknown class or
     * method, or source that fails to compile, is rethrown as RuntimeException.
     */
    private static void decorateClass(String className, String methodName, String[] methodParamClasses, String instructions) {
        try {
            CtClass[] params = null;
            if (methodParamClasses!=null) {
                params = new CtClass[methodParamClasses.length];
                for (int i = 0; i < methodParamClasses.length; i++) {
                    params[i] = CLASS_POOL.get(methodParamClasses[i]);
                }
            }

            CtClass cc = decorateClasses.get(className);
            if (cc == null) {
                cc = CLASS_POOL.get(className);
                decorateClasses.put(className, cc);
            }

            CtMethod method = cc.getDeclaredMethod(methodName, params);
            method.insertBefore(instructions);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * For each edited class, detach removes it from the pool and toClass defines the modified
     * bytecode in the JVM. Clearing the map stops a later commit from defining the same class
     * again. This must run before the class is first loaded.
     */
    private static void commitAllClassDecoration() {
        try {
            for (CtClass cc : decorateClasses.values()) {
                cc.detach();
                cc.toClass();
            }
            decorateClasses.clear();
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

}
