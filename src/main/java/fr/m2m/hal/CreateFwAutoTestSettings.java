/*
 * Initializes the HAL on the emulated IGUANA platform with a 64x128 mux. It then selects and opens
 * the AUTOTEST firmware, configures it with autotest settings that have every test enabled, and
 * exports the resulting settings to the folder named by the SETTINGS_ROOTDIR_DST system property.
 * One Chrono is restarted around each of these four steps, so each log line shows only that step's
 * time.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;

import java.io.File;
import java.io.IOException;

public class CreateFwAutoTestSettings
{
	public static void main(String[] args) throws IOException
	{
		IHAL hal = CaptureHalApiProvider.getHAL();

		// GEK_APP_HOME and SETTINGS_ROOTDIR_DST must both be set, since a null value makes the
		// File constructor throw NullPointerException.
		File GEKHome = new File(System.getenv("GEK_APP_HOME"));
		EnumPlatform platform = EnumPlatform.IGUANA_EMU;
		EnumMuxUS muxUS = EnumMuxUS.MUX_64x128;
		EnumFirmwareCategory firmwareCategory = EnumFirmwareCategory.AUTOTEST;
		File settingsPath = new File(GEKHome, "HAL");
		File tmpSettingsPath = new File(System.getProperty("SETTINGS_ROOTDIR_DST"));

		hal.initialize(settingsPath, settingsPath, settingsPath, platform, muxUS);

		LogSettings.Chrono chrono = new LogSettings.Chrono();
		chrono.start();
		hal.selectFirmware(firmwareCategory);
		chrono.stop();
		LogSettings.printLn("SelectFirmware" + chrono.getDeltaMsStr(""));

		chrono.start();
		hal.openFirmware();
		chrono.stop();
		LogSettings.printLn("OpenFirmware" + chrono.getDeltaMsStr(""));

		FullSettingsDataAutotest settings = new FullSettingsDataAutotest();
		// All tests are enabled before configure, so the exported settings reflect the full
		// autotest set.
		settings.enableAllTest();
		chrono.start();
		hal.configure(settings);
		chrono.stop();
		LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));

		chrono.start();
		hal.exportCurrentSettings(tmpSettingsPath.getAbsolutePath());
		chrono.stop();
		LogSettings.printLn("Export settings" + chrono.getDeltaMsStr(""));

		hal.closeFirmware();

		hal.unselectFirmware();
	}

}
