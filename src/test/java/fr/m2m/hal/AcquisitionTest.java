/*
 * Tests the HAL end to end. The first test runs HALApplication with -D properties and checks its
 * console summary and exported files against the reference settings. The second drives the
 * singleton HAL directly and checks that every peak block matches the largest absolute sample of
 * its column. Both read frames laid out as FrameInfo describes.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AcquisitionTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void halApplicationSummarizesAndExportsOneFrame() throws Exception
	{
		// The reference: 3 salvos of 1 data, 8 shots, 32 columns of 256 samples.
		System.setProperty("SETTINGS_FILE", Paths.get(System.getenv("GEK_APP_HOME"), "HCM", "HALSettings", "IGUANA", "standard", "three_salvos", "HAL", "HAL_fullSettingsData.xml").toString());
		System.setProperty("PLATFORM", "IGUANA_EMU");
		System.setProperty("FIRMWARE", "standard");
		System.setProperty("ONLY_ONE_TRIGGER", "true");
		File export = new File(folder.getRoot(), "frames");
		System.setProperty("EXPORT_DST_FOLDER", export.getPath());
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream console = System.err;
		// The summary is read from System.err, which finally restores even when main throws.
		System.setErr(new PrintStream(err, true));
		try
		{
			HALApplication.main(new String[0]);
		}
		finally
		{
			System.setErr(console);
		}

		// {3} requires exactly three salvo parts on one line, each with the reference's 32 columns
		// and 256 samples.
		Matcher summary = Pattern.compile("Frame #(\\d+)  coder time=\\d+(  col=32 ech=256 val\\[0\\]\\[0\\]=-?\\d+  amp=\\d+ ech=\\d+){3}\\R").matcher(err.toString());
		Assert.assertTrue(err.toString(), summary.find());
		// The second find must fail, so exactly one summary line was printed.
		Assert.assertFalse(err.toString(), summary.find());
		// Reset and find again so that group(1) holds the frame id of that line.
		summary.reset().find();
		Assert.assertArrayEquals(new String[] { "#0" }, export.list());
		// 64 header bytes plus three blocks of 32 × 256 × 2 = 16384 image bytes and 8 × 8 = 64
		// peak bytes: 49408 in all.
		Assert.assertEquals(64 + 3 * (32 * 256 * 2 + 8 * 8), new File(export, "#0/frame.bin").length());
		Assert.assertEquals("frameId = " + summary.group(1), Files.readAllLines(new File(export, "#0/frameInfo.txt").toPath()).get(0));
	}

	@Test
	public void eachPeakBlockHoldsTheLargestSampleOfItsAScan()
	{
		IHAL hal = CaptureHalApiProvider.getHAL();
		File halDir = folder.getRoot();
		// The HAL is the shared singleton. The temporary folder serves as firmware, calibration
		// and settings directory.
		hal.initialize(halDir, halDir, halDir, EnumPlatform.IGUANA, EnumMuxUS.MUX_64x128);
		hal.selectFirmware(EnumFirmwareCategory.STANDARD);
		hal.openFirmware();
		FullSettingsData settings = new FullSettingsData();
		// With 100 samples each image is 64 × 100 × 2 = 12800 bytes, and each block adds 4 × 8
		// peak bytes.
		settings.setSampleCount(100);
		hal.configure(settings);
		IAcquisitionEngine engine = hal.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		// Yields until the board reports a new frame.
		while (!engine.hasDataReady())
		{
			Thread.yield();
		}
		IFrame frame = engine.lockVisualizationData();
		// The header's first int must equal the constant the board writes there.
		Assert.assertEquals(0xFFCEACEA, frame.getBufferView(0, 4).getInt());
		int frameId = engine.getVisualizationLockedFrameId();
		IFrameInfo info = engine.getVisualizationLockedFrameInfo();
		IFrameExtractor extractor = engine.getVisualizationLockedFrameExtractor();
		for (int salvoId : info.getSalvoIds())
		{
			for (int dataId : info.getDataIds(salvoId))
			{
				IFrameExtractor.IImageData image = extractor.extractImageData(frame.getBufferView(info.getImageDataAddress(frameId, salvoId, dataId), info.getImageDataSize(frameId, salvoId, dataId)), salvoId, dataId);
				for (int shotId = 0; shotId < info.getShotCount(salvoId); shotId++)
				{
					int peakIndex = 0;
					for (int row = 1; row < image.getRowCount(); row++)
					{
						// Column shotId is taken as that shot's A-scan. Strict > keeps the
						// earliest row among equal magnitudes, and the peak's sample index must
						// match that row.
						peakIndex = Math.abs(image.getValue(shotId, row)) > Math.abs(image.getValue(shotId, peakIndex)) ? row : peakIndex;
					}
					IFrameExtractor.IPeakData peak = extractor.extractPeakData(frame.getBufferView(info.getPeakDataAddress(frameId, salvoId, dataId, shotId), info.getPeakDataSize(frameId, salvoId, dataId, shotId)), salvoId, dataId, shotId);
					Assert.assertEquals(peakIndex, peak.getSampleIndex());
					// The peak value is compared to the magnitude, so a negative sample matches a
					// positive peak.
					Assert.assertEquals(Math.abs(image.getValue(shotId, peakIndex)), peak.getValue());
				}
			}
		}
		engine.unlockVisualizationData();
		hal.terminate();
	}
}
