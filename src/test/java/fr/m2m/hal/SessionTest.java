/*
 * Checks that the HAL refuses to open a firmware session while a power-save level is set, and
 * opens it once power saving is back to None. The error stream is captured around the refused open
 * so that every line written there can be checked. The rule's temporary folder serves as all three
 * HAL directories.
 */
package fr.m2m.hal;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theBoardRefusesTheSessionWhilePowerSaving()
	{
		IHAL hal = CaptureHalApiProvider.getHAL();
		File halDir = folder.getRoot();
		hal.initialize(halDir, halDir, halDir, EnumPlatform.IGUANA, EnumMuxUS.MUX_64x128);
		hal.selectFirmware(EnumFirmwareCategory.TFM);
		hal.setPowerSaveMode(EPowerSaveMode.Level_1);

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream console = System.err;
		// Autoflush pushes each println into the buffer at once, so the text is complete when it
		// is read below.
		System.setErr(new PrintStream(err, true));
		try
		{
			Assert.assertThrows(IllegalStateException.class, hal::openFirmware);
		}
		finally
		{
			// Restored in finally so that a failed assertion does not leave later tests writing
			// into the buffer.
			System.setErr(console);
		}
		Assert.assertFalse(hal.isFirmwareOpened());
		String[] dispatched = err.toString().trim().split(System.lineSeparator());
		// If nothing was written, trim and split give the single entry "", so more than one line,
		// each starting with the refusal, proves at least two refused attempts.
		Assert.assertTrue(err.toString(), dispatched.length > 1);
		for (String line : dispatched)
		{
			Assert.assertTrue(line, line.startsWith("Session not opened: DPC_Session_PlatformError"));
		}

		hal.setPowerSaveMode(EPowerSaveMode.None);
		hal.openFirmware();
		Assert.assertTrue(hal.isFirmwareOpened());
		hal.terminate();
		Assert.assertFalse(hal.isFirmwareSelected());
	}
}
