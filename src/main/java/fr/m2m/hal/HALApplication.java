/*
 * Drives a live visualization acquisition. Platform, mux, firmware category, settings file,
 * single-trigger mode and an optional export folder come from system properties. The HAL is
 * initialized, and the firmware is selected, opened and configured in that order. The loop then
 * waits up to five seconds for each frame, locks it, optionally exports it, logs its trigger time
 * and the first image and peak values of each salvo, and unlocks it. Shutdown stops the engine,
 * then closes and unselects the firmware.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.tests.TestHALSettings;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class HALApplication
{
	public static void main(String[] args) throws IOException
	{
		IHAL hal = CaptureHalApiProvider.getHAL();

		File GEKHome = new File(System.getenv("GEK_APP_HOME"));
		EnumPlatform platform = TestHALSettings.getPlatform(System.getProperty("PLATFORM"));
		EnumMuxUS muxUS = TestHALSettings.getMuxUs(System.getProperty("PLATFORM"));
		EnumFirmwareCategory firmwareCategory = TestHALSettings.getFirmwareCategory(System.getProperty("FIRMWARE"));
		File settingsFile = new File(System.getProperty("SETTINGS_FILE"));
		File settingsPath = new File(GEKHome, "HAL");
		boolean onlyOneTrigger = Boolean.parseBoolean(System.getProperty("ONLY_ONE_TRIGGER"));
		// EXPORT_DST_FOLDER is optional; when it is absent, exportPath stays null and every export
		// step below is skipped.
		File exportPath = (System.getProperty("EXPORT_DST_FOLDER") != null) ? new File(System.getProperty("EXPORT_DST_FOLDER")) : null;

		long timeoutDataAcquisitionReadyMs = 5000;

		if (exportPath != null)
		{
			// File.delete removes only a plain file or an empty directory, and its boolean result
			// is ignored here.
			exportPath.delete();
		}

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

		IFullSettingsData settings = hal.loadSettings(settingsFile);

		chrono.start();
		hal.configure(settings);
		chrono.stop();
		LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));

		IAcquisitionEngine acquisitionEngine = hal.getAcquisitionEngine();
		acquisitionEngine.start(EAcquisitionMode.VISUALIZATION);
		{
			// Thirty frames are read unless ONLY_ONE_TRIGGER is true; a missing property parses as
			// false.
			int numIter = (onlyOneTrigger) ? 1 : 30*1;
			int i = 0;
			do
			{
				System.err.println(System.lineSeparator());

				long beginTest = System.currentTimeMillis();
				// Polls every 50 ms; the break leaves only this wait, so the readiness check after
				// it decides whether a frame arrived, and a timeout ends the whole loop.
				while (!acquisitionEngine.hasDataReady())
				{
					long deltaTest = System.currentTimeMillis() - beginTest;
					if (deltaTest >= timeoutDataAcquisitionReadyMs)
					{
						break;
					}
					sleep(50);
				}
				if (!acquisitionEngine.hasDataReady())
				{
					LogSettings.printLn(String.format("ERROR: Timeout (%dms) is reached: No data are available", timeoutDataAcquisitionReadyMs));
					break;
				}
				// Every getVisualizationLocked accessor read below refers to this locked frame
				// until unlockVisualizationData is called.
				IFrame frame = acquisitionEngine.lockVisualizationData();

				if (exportPath != null)
				{
					// Each frame is exported to its own entry named by the loop counter, e.g. #0
					// for the first frame and #29 for the last of thirty.
					File frameIPath = new File(exportPath, "#" + i);
					chrono.start();
					acquisitionEngine.exportVisualizationDataWithInfo(frameIPath);
					chrono.stop();
					LogSettings.printLn("Export frame with info" + chrono.getDeltaMsStr(""));
				}

				StringBuilder sb = new StringBuilder();

				int frameId = acquisitionEngine.getVisualizationLockedFrameId();
				IFrameExtractor frameExtractor = acquisitionEngine.getVisualizationLockedFrameExtractor();
				IFrameInfo frameInfo = acquisitionEngine.getVisualizationLockedFrameInfo();

				// The trigger record is located in the frame buffer from the address and size the
				// frame info gives for this frame id, then decoded to read its coder time.
				sb.append("Frame #" + frameId + "  coder time=" + frameExtractor.extractTrigger(frame.getBufferView(frameInfo.getTriggerAddress(frameId), frameInfo.getTriggerSize(frameId))).getTime());

				for (int salvoId : frameInfo.getSalvoIds())
				{
					// Only the first data of each salvo and its first shot are printed
					Iterator<Integer> dataIds = frameInfo.getDataIds(salvoId).iterator();
					if (dataIds.hasNext())
					{
						int dataId = dataIds.next();
						if (frameInfo.hasImageData(salvoId, dataId))
						{
							IFrameExtractor.IImageData imageData = frameExtractor.extractImageData(frame.getBufferView(frameInfo.getImageDataAddress(frameId, salvoId, dataId), frameInfo.getImageDataSize(frameId, salvoId, dataId)), salvoId, dataId);
							sb.append("  col=" + imageData.getColumnCount() + " ech=" + imageData.getRowCount() + " val[0][0]=" + imageData.getValue(0, 0));
						}
						// Only shot 0 is read, and only when the salvo has at least one shot and
						// peak data exists for this data id.
						int shotId = 0;
						if (shotId < frameInfo.getShotCount(salvoId) && frameInfo.hasPeakData(salvoId, dataId))
						{
							IFrameExtractor.IPeakData peakData = frameExtractor.extractPeakData(frame.getBufferView(frameInfo.getPeakDataAddress(frameId, salvoId, dataId, shotId), frameInfo.getPeakDataSize(frameId, salvoId, dataId, shotId)), salvoId, dataId, shotId);
							sb.append("  amp=" + peakData.getValue() + " ech=" + peakData.getSampleIndex());
						}
					}
				}
				LogSettings.printLn(sb.toString());

				// Each lock is paired with this unlock before the next frame is awaited; the 500
				// ms sleep then spaces consecutive reads.
				acquisitionEngine.unlockVisualizationData();

				sleep(500);
			} while (++i < numIter);
		}
		System.err.println(System.lineSeparator());
		acquisitionEngine.stop();

		hal.closeFirmware();

		hal.unselectFirmware();
	}

	/**
	 * Turns the checked InterruptedException into an unchecked exception, so the polling loop
	 * needs no throws clause; an interrupt propagates out of main.
	 */
	private static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

}
