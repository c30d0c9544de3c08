/*
 * Exercises the calibration manager on IGUANA_EMU with the standard firmware. It checks the tables
 * printed by the step-by-step calibration program, and the refusal of tables that are out of range
 * or of the wrong length. It also checks that a stored table and the calibration date survive HAL
 * restarts until both are reset. FACTORY and RAMP are the printed forms of pulser voltage table 0
 * before and after the program's edit.
 */
package fr.m2m.hal.calibration;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.tests.TestHALCalibrationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalibrationTest
{
	private static final String FACTORY = "TX_VOLTAGE #0: [20.0, 40.0, 60.0, 80.0, 100.0]";
	private static final String RAMP = "TX_VOLTAGE #0: [20.0, 20.0, 60.0, 60.0, 100.0]";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Initializes and opens whatever HAL the provider returns; calling it again after terminate
	 * acts as a restart in the persistence test.
	 */
	private IHAL openedHAL()
	{
		IHAL hal = CaptureHalApiProvider.getHAL();
		File halDir = folder.getRoot();
		hal.initialize(halDir, halDir, halDir, EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_AUTO);
		hal.selectFirmware(EnumFirmwareCategory.STANDARD);
		hal.openFirmware();
		return hal;
	}

	@Test
	public void testHALCalibrationManagerPrintsEachStep() throws Exception
	{
		// Deleting any calibration stored by an earlier run makes the first printed table the
		// factory one.
		Files.deleteIfExists(Paths.get(System.getenv("GEK_APP_HOME"), "HAL", "calibration.properties"));
		// The program reads its platform and firmware from these properties, so they must be set
		// before main.
		System.setProperty("PLATFORM", "IGUANA_EMU");
		System.setProperty("FIRMWARE", "standard");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream console = System.err;
		System.setErr(new PrintStream(err, true));
		try
		{
			TestHALCalibrationManager.main(new String[0]);
		}
		finally
		{
			System.setErr(console);
		}
		// Only the TX_VOLTAGE #0 lines are kept, in print order, so the six tables printed by the
		// program give six entries.
		List<String> tables = Arrays.stream(err.toString().split(System.lineSeparator())).filter(line -> line.startsWith("TX_VOLTAGE #0")).collect(Collectors.toList());
		// A to F: factory, edited ramp, applied unstored, reloaded, applied stored, reset.
		Assert.assertEquals(Arrays.asList(FACTORY, RAMP, RAMP, FACTORY, RAMP, FACTORY), tables);
		Assert.assertTrue(err.toString().contains("System calibrated: true  date: "));
	}

	@Test
	public void aTableOutOfRangeOrOfAnotherLengthIsRefused()
	{
		ICalibrationManager manager = openedHAL().getCalibrationManager();
		ICalibrationData table = manager.getCalibrationTable(ICalibrationManager.Type.TX_VOLTAGE, 0);

		// The last value is just past the factory table's top value of 100, and the next array has
		// four values where the table has five; both must be refused.
		table.setData(new double[] { 20, 40, 60, 80, 100.5 });
		Assert.assertFalse(manager.setCalibrationTable(ICalibrationManager.Type.TX_VOLTAGE, 0, table, true, 0));
		table.setData(new double[] { 20, 40, 60, 80 });
		Assert.assertFalse(manager.setCalibrationTable(ICalibrationManager.Type.TX_VOLTAGE, 0, table, true, 0));

		// Refused tables must leave the factory values in place and must not mark the table as
		// calibrated.
		Assert.assertEquals(FACTORY, manager.getCalibrationTable(ICalibrationManager.Type.TX_VOLTAGE, 0).toString());
		Assert.assertFalse(manager.hasCalibration(ICalibrationManager.Type.TX_VOLTAGE, 0));
	}

	@Test
	public void theStoredTableAndDateSurviveARestartUntilReset()
	{
		IHAL hal = openedHAL();
		ICalibrationManager.Type type = ICalibrationManager.Type.RX_GAIN;
		ICalibrationData table = hal.getCalibrationManager().getCalibrationTable(type, 1);
		// Nine values for the second RX_GAIN table (index 1); it must be accepted where the tables
		// above were refused.
		table.setData(new double[] { 0, 0, 0, 10, 10, 10, 20, 20, 20 });
		Assert.assertTrue(hal.getCalibrationManager().setCalibrationTable(type, 1, table, true, 0));
		hal.getCalibrationManager().setCalibrationDate();
		Date date = hal.getCalibrationManager().getCalibrationDate();
		hal.terminate();

		hal = openedHAL();
		// The date set before the restart must come back unchanged, and only table 1 may be marked
		// as calibrated, not table 0.
		Assert.assertEquals(date, hal.getCalibrationManager().getCalibrationDate());
		Assert.assertTrue(hal.getCalibrationManager().hasCalibration(type, 1));
		// A delta of 0 demands that every value is exactly equal.
		Assert.assertArrayEquals(table.getData(), hal.getCalibrationManager().getCalibrationTable(type, 1).getData(), 0);
		Assert.assertFalse(hal.getCalibrationManager().hasCalibration(type, 0));
		hal.getCalibrationManager().resetCalibration(type, 1);
		hal.getCalibrationManager().resetCalibrationDate();
		hal.terminate();

		hal = openedHAL();
		Assert.assertFalse(hal.getCalibrationManager().isCalibrated());
		Assert.assertFalse(hal.getCalibrationManager().hasCalibration(type, 1));
		// After the reset, table 1 is back to its default values, whose first value is -10.
		Assert.assertEquals(-10, hal.getCalibrationManager().getCalibrationTable(type, 1).getData()[0], 0);
	}
}
