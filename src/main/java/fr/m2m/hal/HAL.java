/*
 * Ties one board to platform detection, firmware sessions, settings and calibration. initialize
 * must come first: it takes the board from a new DataProviderAPI, resolves an AUTO platform and
 * mux from what the board reports, and builds the acquisition engine and calibration manager on
 * that board. A firmware is then selected and opened as a board session. configure writes the
 * settings image and hands the settings to the engine, and acquisition runs through the engine.
 * terminate releases everything so initialize can run again.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.board.AcquisitionBoard;
import fr.m2m.hal.calibration.CalibrationManager;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

class HAL implements IHAL
{
	private DataProviderAPI dataProvider;
	private EnumPlatform platform;
	private IPlatformProperties platformProperties;
	private AcquisitionEngine acquisitionEngine;
	private CalibrationManager calibrationManager;
	/**
	 * Null until selectFirmware; openFirmware reads its name, so opening without a selection
	 * throws NullPointerException.
	 */
	private EnumFirmwareCategory selectedFirmware;
	private boolean firmwareOpened;
	/**
	 * The last image configure sent, kept only so exportCurrentSettings can write it as
	 * HAL_settings.bin.
	 */
	private byte[] settingsImage;

	// The board stand-in carries its own firmware, and the settings go where exportCurrentSettings
	// is told: only calibrationDir is read.
	public void initialize(File firmwareDir, File calibrationDir, File settingsDir, EnumPlatform platform, EnumMuxUS muxUS)
	{
		dataProvider = new DataProviderAPI();
		AcquisitionBoard board = dataProvider.getBoard();
		// valueOf needs the board's name to match a constant exactly; any other name throws
		// IllegalArgumentException.
		this.platform = (platform == EnumPlatform.AUTO) ? EnumPlatform.valueOf(board.getPlatformName()) : platform;
		EnumMuxUS mux = (muxUS == EnumMuxUS.MUX_AUTO) ? EnumMuxUS.valueOf(board.getMux()) : muxUS;
		IPlatformProperties.ERevision revision = IPlatformProperties.ERevision.valueOf(board.getRevision());
		// The revision is read once here, and getRevision keeps returning this captured value.
		platformProperties = () -> revision;
		acquisitionEngine = new AcquisitionEngine(board);
		calibrationManager = new CalibrationManager(calibrationDir, board);
		LogSettings.printLn("HAL initialized on " + this.platform + " " + mux + " revision " + revision);
	}

	public void terminate()
	{
		// Going through unselectFirmware closes an open session, which also stops a running
		// acquisition, before the references are dropped.
		unselectFirmware();
		dataProvider = null;
		acquisitionEngine = null;
		calibrationManager = null;
		settingsImage = null;
	}

	public EnumPlatform getPlatform()
	{
		return platform;
	}

	public IPlatformProperties getPlatformProperties()
	{
		return platformProperties;
	}

	public void selectFirmware(EnumFirmwareCategory firmwareCategory)
	{
		selectedFirmware = firmwareCategory;
	}

	public void unselectFirmware()
	{
		if (firmwareOpened)
		{
			closeFirmware();
		}
		selectedFirmware = null;
	}

	public boolean isFirmwareSelected()
	{
		return selectedFirmware != null;
	}

	public void openFirmware()
	{
		// When the board refuses through every retry, openSession throws IllegalStateException and
		// firmwareOpened stays false.
		dataProvider.openSession(selectedFirmware.name());
		firmwareOpened = true;
	}

	public void closeFirmware()
	{
		// Stopping first stops the board's visualization and clears the engine's locked frame
		// before the session goes.
		if (acquisitionEngine.isRunning())
		{
			acquisitionEngine.stop();
		}
		dataProvider.closeSession();
		firmwareOpened = false;
	}

	public boolean isFirmwareOpened()
	{
		return firmwareOpened;
	}

	public void setPowerSaveMode(EPowerSaveMode mode)
	{
		// The board takes the mode by its constant name, such as "Level_1".
		dataProvider.getBoard().setPowerSaveMode(mode.name());
	}

	public IFullSettingsData loadSettings(File file) throws IOException
	{
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file))))
		{
			// Only the first object in the file is read; a file holding another type throws
			// ClassCastException.
			return (IFullSettingsData) decoder.readObject();
		}
	}

	public void configure(IFullSettingsData settings)
	{
		Map<String, Integer> registers = settings.toRegisters();
		// Four bytes per register, in the map's order: FullSettingsData's seven registers make a
		// 28-byte image, the autotest settings' eleven make 44. ByteBuffer.allocate is big-endian,
		// so each int goes high byte first.
		ByteBuffer image = ByteBuffer.allocate(4 * registers.size());
		registers.values().forEach(image::putInt);
		// The board gets the image before any field changes, so if writeSettings throws, the
		// engine keeps its earlier settings.
		dataProvider.getBoard().writeSettings(image.array());
		settingsImage = image.array();
		// From here on FrameInfo and FrameExtractor lay frames out with these settings.
		acquisitionEngine.settings = settings;
	}

	public void exportCurrentSettings(String folder) throws IOException
	{
		// Needs configure to have run, since it writes the engine's settings and settingsImage.
		File dir = new File(folder);
		Files.createDirectories(dir.toPath());
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(new File(dir, "HAL_fullSettingsData.xml")))))
		{
			encoder.writeObject(acquisitionEngine.settings);
		}
		StringBuilder text = new StringBuilder();
		// One "NAME = value" line per register, in image order, such as "SAMPLE_COUNT = 512".
		acquisitionEngine.settings.toRegisters().forEach((name, value) -> text.append(name).append(" = ").append(value).append('\n'));
		Files.write(new File(dir, "HAL_settings.txt").toPath(), text.toString().getBytes("UTF-8"));
		Files.write(new File(dir, "HAL_settings.bin").toPath(), settingsImage);
	}

	public IAcquisitionEngine getAcquisitionEngine()
	{
		return acquisitionEngine;
	}

	public ICalibrationManager getCalibrationManager()
	{
		return calibrationManager;
	}
}
