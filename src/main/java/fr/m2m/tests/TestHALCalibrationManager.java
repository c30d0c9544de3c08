/*
 * Exercises the HAL calibration manager on one firmware. It initializes the HAL, then selects and
 * opens the firmware while timing each call, and toggles the global calibration date. For each
 * calibration type that allows it, every table goes through steps A to F: read, replace with a
 * ramp, apply without storing, reload, apply with storing, and restore the default, with a summary
 * logged after each. The steps must stay in this order, because each starts from the table state
 * the previous one left. The run ends by closing and unselecting the firmware.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.calibration.ICalibrationData;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.io.IOException;

import static fr.cea.impact.core.LogSettings.printLn;

public class TestHALCalibrationManager {

    public static void main(String[] args) throws IOException {

        IHAL theHAL = CaptureHalApiProvider.getHAL();

        final File appHome = new File(System.getenv("GEK_APP_HOME"));

        // Inputs
        EnumPlatform platform                     = TestHALSettings.getPlatform(System.getProperty("PLATFORM"));
        EnumMuxUS muxUS                           = TestHALSettings.getMuxUs(System.getProperty("PLATFORM"));
        EnumFirmwareCategory fw                   = TestHALSettings.getFirmwareCategory(System.getProperty("FIRMWARE"));

        // Detail args
        File halDir = new File(appHome, "HAL");
        // The same HAL folder is passed for all three directory arguments; initialization must
        // precede selectFirmware.
        theHAL.initialize(halDir, halDir, halDir, platform, muxUS);

        LogSettings.Chrono chrono = new LogSettings.Chrono();

        // One Chrono is reused, and each start/stop pair times a single call that getDeltaMsStr
        // then reports.
        chrono.start();
        theHAL.selectFirmware(fw);
        chrono.stop();
        printLn("SelectFirmware" + chrono.getDeltaMsStr(""));

        chrono.start();
        theHAL.openFirmware();
        chrono.stop();
        printLn("OpenFirmware"+chrono.getDeltaMsStr(""));

        System.err.println("--------------------------------------------------");
        // The calibrated flag and date are logged before any change, after setCalibrationDate,
        // after resetCalibrationDate and after setting again, so both transitions show up.
        printLn("System calibrated: "+theHAL.getCalibrationManager().isCalibrated()+"  date: "+theHAL.getCalibrationManager().getCalibrationDate());

        printLn("Do calib");
        theHAL.getCalibrationManager().setCalibrationDate();
        printLn("System calibrated: "+theHAL.getCalibrationManager().isCalibrated()+"  date: "+theHAL.getCalibrationManager().getCalibrationDate());

        printLn("Reset calib");
        theHAL.getCalibrationManager().resetCalibrationDate();
        printLn("System calibrated: "+theHAL.getCalibrationManager().isCalibrated()+"  date: "+theHAL.getCalibrationManager().getCalibrationDate());

        printLn("Do calib");
        theHAL.getCalibrationManager().setCalibrationDate();
        printLn("System calibrated: "+theHAL.getCalibrationManager().isCalibrated()+"  date: "+theHAL.getCalibrationManager().getCalibrationDate());

        // Types that cannot be calibrated are only logged.
        for (ICalibrationManager.Type calibType : ICalibrationManager.Type.values()) {
            System.err.println();
            printLn("Can be calibrated <"+calibType+">: "+theHAL.getCalibrationManager().canBeCalibrated(calibType));

            if (theHAL.getCalibrationManager().canBeCalibrated(calibType)) {
                printLn("Calibration table count: " + theHAL.getCalibrationManager().getCalibrationTableCount(calibType));

                for (int i=0 ; i<theHAL.getCalibrationManager().getCalibrationTableCount(calibType) ; ++i) {
                    System.err.println("------------------------------------------------------------");
                    printLn("Is calibrated <"+calibType+">: "+theHAL.getCalibrationManager().hasCalibration(calibType, i));

                    System.err.println("- A] ------------");
                    ICalibrationData calibTable = theHAL.getCalibrationManager().getCalibrationTable(calibType, i);
                    printLn("table #" + i + ": \n" + calibTable.toString());

                    // The summary prints the length and the first, middle (index length/2) and
                    // last values, so a length of 5 shows indices 0, 2 and 4. The data must hold
                    // at least one value or indexing throws.
                    printLn("Count of table values: " + calibTable.getData().length + " (first value: " + calibTable.getData()[0] + " middle value: " + calibTable.getData()[calibTable.getData().length / 2] + " last value: " + calibTable.getData()[calibTable.getData().length - 1] + ")");

                    System.err.println("- B] ------------");
                    printLn("Table modifications...");
                    // Builds a staircase ramp from the table's calibrated min to max: even indices
                    // take min + incr*j and odd ones copy the previous value. With min 0, max 4
                    // and 5 values, incr is 1 and the data becomes 0, 0, 2, 2, 4.
                    double[] newData = new double[calibTable.getData().length];
                    double incr = (calibTable.getMaxCalibrated() - calibTable.getMinCalibrated()) / (newData.length - 1);
                    for (int j = 0; j < newData.length; j++) {
                        newData[j] = calibTable.getMinCalibrated() + incr * j;
                        newData[j] = j % 2 == 0 ? newData[j] : newData[j - 1];
                    }
                    // This changes only the local table object; step C then hands it to the
                    // manager.
                    calibTable.setData(newData);
                    printLn("table #" + i + ": \n" + calibTable.toString());

                    printLn("Count of table values: " + calibTable.getData().length + " (first value: " + calibTable.getData()[0] + " middle value: " + calibTable.getData()[calibTable.getData().length / 2] + " last value: " + calibTable.getData()[calibTable.getData().length - 1] + ")");

                    System.err.println("- C] ------------");
                    // The log labels this apply as store:false; reading the table back shows what
                    // the manager now returns.
                    printLn("Calibration table modification status: " + theHAL.getCalibrationManager().setCalibrationTable(calibType, i, calibTable, false, 0) + " (store:false)");
                    ICalibrationData calibTable2 = theHAL.getCalibrationManager().getCalibrationTable(calibType, i);
                    printLn("new table #" + i + ": \n" + calibTable2.toString());

                    printLn("Count of table values: " + calibTable2.getData().length + " (first value: " + calibTable2.getData()[0] + " middle value: " + calibTable2.getData()[calibTable2.getData().length / 2] + " last value: " + calibTable2.getData()[calibTable2.getData().length - 1] + ")");

                    System.err.println("- D] ------------");
                    printLn("Reload calibration table...");
                    // The log labels this as a reload; the table read back afterwards shows its
                    // effect.
                    printLn("Calibration table reset status: " + theHAL.getCalibrationManager().reloadCalibration(calibType, i));
                    ICalibrationData calibTable3 = theHAL.getCalibrationManager().getCalibrationTable(calibType, i);
                    printLn("new table #" + i + ": \n" + calibTable3.toString());

                    printLn("Count of table values: " + calibTable3.getData().length + " (first value: " + calibTable3.getData()[0] + " middle value: " + calibTable3.getData()[calibTable3.getData().length / 2] + " last value: " + calibTable3.getData()[calibTable3.getData().length - 1] + ")");

                    System.err.println("------------------------------------------------------------");

                    System.err.println("- E] ------------");
                    // The reloaded table object is reused with the same ramp, this time applied
                    // with store:true.
                    calibTable3.setData(newData);
                    printLn("Calibration table modification status: " + theHAL.getCalibrationManager().setCalibrationTable(calibType, i, calibTable3, true, 0) + " (store:true)");
                    ICalibrationData calibTable4 = theHAL.getCalibrationManager().getCalibrationTable(calibType, i);
                    printLn("new table #" + i + ": \n" + calibTable4.toString());

                    printLn("Count of table values: " + calibTable4.getData().length + " (first value: " + calibTable4.getData()[0] + " middle value: " + calibTable4.getData()[calibTable4.getData().length / 2] + " last value: " + calibTable4.getData()[calibTable4.getData().length - 1] + ")");

                    System.err.println("- F] ------------");
                    printLn("Restore default table...");
                    // The log labels this as restoring the default table; it is read back and
                    // summarized once more.
                    printLn("Calibration table reset status: " + theHAL.getCalibrationManager().resetCalibration(calibType, i));
                    ICalibrationData calibTable5 = theHAL.getCalibrationManager().getCalibrationTable(calibType, i);
                    printLn("new table #" + i + ": \n" + calibTable5.toString());

                    printLn("Count of table values: " + calibTable5.getData().length + " (first value: " + calibTable5.getData()[0] + " middle value: " + calibTable5.getData()[calibTable5.getData().length / 2] + " last value: " + calibTable5.getData()[calibTable5.getData().length - 1] + ")");

                    System.err.println("------------------------------------------------------------");
                }
            }

        }
        System.err.println("--------------------------------------------------");


        // The firmware is closed before being unselected, the reverse of the select-then-open
        // order above.
        theHAL.closeFirmware();
        theHAL.unselectFirmware();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
