/*
 * Entry point to the hardware, whose calls follow a fixed order: initialize, selectFirmware,
 * openFirmware, configure, then acquisition through getAcquisitionEngine, and terminate at the
 * end.
 */
package fr.m2m.hal;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;

public interface IHAL
{
	/**
	 * AUTO and MUX_AUTO take what the board reports. The calibration date and tables live in
	 * calibrationDir.
	 */
	void initialize(File firmwareDir, File calibrationDir, File settingsDir, EnumPlatform platform, EnumMuxUS muxUS);

	/**
	 * Releases all; initialize may follow again.
	 */
	void terminate();

	EnumPlatform getPlatform();

	IPlatformProperties getPlatformProperties();

	/**
	 * Only records the category; the board session starts with openFirmware.
	 */
	void selectFirmware(EnumFirmwareCategory firmwareCategory);

	/**
	 * Closes the firmware first when it is opened.
	 */
	void unselectFirmware();

	boolean isFirmwareSelected();

	/**
	 * Opens a board session on the selected firmware; throws when none is selected or when the
	 * board refuses the session through every retry.
	 */
	void openFirmware();

	/**
	 * Stops a running acquisition, then closes the board session.
	 */
	void closeFirmware();

	boolean isFirmwareOpened();

	void setPowerSaveMode(EPowerSaveMode mode);

	/**
	 * Reads an HAL_fullSettingsData.xml.
	 */
	IFullSettingsData loadSettings(File file) throws IOException;

	/**
	 * Builds the board's settings image from the settings and sends it to the board.
	 */
	void configure(IFullSettingsData settings);

	/**
	 * Writes HAL_fullSettingsData.xml, HAL_settings.txt and HAL_settings.bin (the image that
	 * configure sent) into the folder, which it creates.
	 */
	void exportCurrentSettings(String folder) throws IOException;

	/**
	 * Null before initialize and after terminate, as is the calibration manager.
	 */
	IAcquisitionEngine getAcquisitionEngine();

	ICalibrationManager getCalibrationManager();
}
