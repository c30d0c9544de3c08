/*
 * Compares settings exports with the reference files kept under
 * GEK_APP_HOME/HCM/HALSettings/IGUANA. The autotest settings program must reproduce its reference
 * binary image exactly. The export test program must pass one case for each reference folder two
 * levels deep. A settings change made through an opened HAL must change the exported image, and it
 * must still be there when the exported XML is loaded again.
 */
package fr.m2m.hal;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsData;
import fr.m2m.tests.TestExportSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class SettingsTest
{
	private static final Path REFERENCES = Paths.get(System.getenv("GEK_APP_HOME"), "HCM", "HALSettings", "IGUANA");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createFwAutoTestSettingsExportsTheAutotestReference() throws IOException
	{
		File dst = new File(folder.getRoot(), "autotest");
		// The destination is given through this property rather than as an argument, so it must be
		// set before main runs.
		System.setProperty("SETTINGS_ROOTDIR_DST", dst.getPath());
		CreateFwAutoTestSettings.main(new String[0]);

		Path reference = REFERENCES.resolve("autotest").resolve("all_tests").resolve("HAL");
		Assert.assertArrayEquals(Files.readAllBytes(reference.resolve("HAL_settings.bin")), Files.readAllBytes(dst.toPath().resolve("HAL_settings.bin")));
		String text = new String(Files.readAllBytes(dst.toPath().resolve("HAL_settings.txt")), "UTF-8");
		// The text form must show AUTOTEST_MEMORY = 1 and no AUTOTEST_ entry set to 0. The (?s)
		// flag lets .* cross line breaks, because matches must cover the whole file.
		Assert.assertTrue(text, text.contains("AUTOTEST_MEMORY = 1") && !text.matches("(?s).*AUTOTEST_\\w+ = 0.*"));
		Assert.assertTrue(new File(dst, "HAL_fullSettingsData.xml").isFile());
	}

	@Test
	public void testExportSettingsPassesOneCasePerReferenceFolder() throws IOException
	{
		Result result = JUnitCore.runClasses(TestExportSettings.class);

		long cases;
		try (Stream<Path> folders = Files.walk(REFERENCES, 2))
		{
			// A walk of depth 2 yields the root (0 names), each category folder such as standard
			// (1 name) and each case folder such as standard/three_salvos (2 names); only the case
			// folders are counted.
			cases = folders.filter(path -> REFERENCES.relativize(path).getNameCount() == 2).count();
		}
		Assert.assertTrue(result.getFailures().toString(), result.wasSuccessful());
		// getRunCount counts the tests that ran, so each reference case must come out as exactly
		// one test.
		Assert.assertEquals(cases, result.getRunCount());
		// With no reference folders and no tests, the equality above would still hold, so this
		// guards against an empty tree.
		Assert.assertTrue(cases >= 2);
	}

	@Test
	public void aSettingsChangeChangesTheExportedImage() throws IOException
	{
		IHAL hal = CaptureHalApiProvider.getHAL();
		File halDir = folder.getRoot();
		hal.initialize(halDir, halDir, halDir, EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO);
		hal.selectFirmware(EnumFirmwareCategory.STANDARD);
		hal.openFirmware();
		Path reference = REFERENCES.resolve("standard").resolve("three_salvos").resolve("HAL");
		FullSettingsData settings = (FullSettingsData) hal.loadSettings(reference.resolve("HAL_fullSettingsData.xml").toFile());
		// For any nonzero reference count, doubling gives a different value, so the binary image
		// is expected to differ from the reference.
		settings.setSampleCount(settings.getSampleCount() * 2);
		hal.configure(settings);
		Path export = folder.getRoot().toPath().resolve("export");
		hal.exportCurrentSettings(export.toString());
		hal.terminate();

		Assert.assertFalse(Arrays.equals(Files.readAllBytes(reference.resolve("HAL_settings.bin")), Files.readAllBytes(export.resolve("HAL_settings.bin"))));
		Assert.assertEquals(settings.getSampleCount(), hal.loadSettings(export.resolve("HAL_fullSettingsData.xml").toFile()).getSampleCount());
	}
}
