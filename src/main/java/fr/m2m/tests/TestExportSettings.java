/*
 * Runs one parameterized test for each reference settings folder under
 * GEK_APP_HOME/HCM/HALSettings for the current platform. The static HAL is initialized in configs,
 * which JUnit calls before creating test instances. Each test selects and opens the firmware named
 * by its path and configures it from the reference XML. It then exports to a matching folder under
 * GEK_APP_HOME/tmp/HALSettings and compares the exported binary settings with the reference byte
 * for byte. The firmware is released after each test, and the HAL is terminated once at the end.
 */
package fr.m2m.tests;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class TestExportSettings
{
	private static IHAL hal;

	@Parameterized.Parameters(name = "{0}")
	public static Collection<Path> configs()
	{
		hal = CaptureHalApiProvider.getHAL();

		File settingsPath = new File(System.getenv("GEK_APP_HOME"), "HAL");
		// Platform and mux are left to AUTO; getPlatform and getPlatformProperties are read after
		// this call to pick the reference directory.
		hal.initialize(settingsPath, settingsPath, settingsPath, EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO);

		// Files.list throws a checked IOException, which a Function lambda cannot declare, so it
		// is rethrown unchecked.
		Function<Path, Stream<Path>> sub = path -> {
			try
			{
				return Files.list(path);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		};

		final Path HALSettingsPath = FileSystems.getDefault().getPath(System.getenv("GEK_APP_HOME"), "HCM", "HALSettings");

		try (Stream<Path> platformDir = sub.apply(HALSettingsPath.resolve(getPlatformDirName(hal.getPlatform(), hal.getPlatformProperties()))))
		{
			// Lists two levels below the platform directory, so each parameter is relative to
			// HALSettings in the form platform/category/test, e.g. IGUANA/autotest/case1.
			return platformDir
				.flatMap(sub)
				.map(HALSettingsPath::relativize)
				.collect(Collectors.toList());
		}
	}

	private static String getPlatformDirName(EnumPlatform platform, IPlatformProperties platformProperties)
	{
		// Emulated platforms use the reference folders of their non-emulated equivalent.
		if (platform.isEmu())
		{
			platform = platform.getEquivalentPlatformNotEmu();
		}

		if (platform == EnumPlatform.IGUANA)
		{
			switch (platformProperties.getRevision())
			{
				case A:
				case B:
					return platform.name();
				// Revision C maps to the folder suffixed _RevB, e.g. IGUANA_RevB, while revisions
				// A and B use the bare platform name.
				case C:
					return platform.name() + "_RevB";
			}
			throw new UnsupportedOperationException();
		}
		else
		{
			return platform.name();
		}
	}

	@After
	public void release()
	{
		// The checks keep teardown valid when a test failed before the firmware was opened or
		// selected.
		if (hal.isFirmwareOpened())
		{
			hal.closeFirmware();
		}
		if (hal.isFirmwareSelected())
		{
			hal.unselectFirmware();
		}
	}

	@AfterClass
	public static void releaseAll()
	{
		hal.terminate();
	}

	private final Path test;
	private final EnumFirmwareCategory fwCategory;

	public TestExportSettings(Path test)
	{
		this.test = test;
		// The second path element names the firmware category, so IGUANA/autotest/case1 gives
		// AUTOTEST; a name with no matching constant makes valueOf throw IllegalArgumentException.
		this.fwCategory = EnumFirmwareCategory.valueOf(test.subpath(1, 2).toString().toUpperCase());
	}

	@Test
	public void test()
	{
		hal.selectFirmware(fwCategory);
		hal.openFirmware();

		final Path HALSettingsPath = FileSystems.getDefault().getPath(System.getenv("GEK_APP_HOME"), "HCM", "HALSettings").resolve(this.test).resolve("HAL");

		final Path exportPath = FileSystems.getDefault().getPath(System.getenv("GEK_APP_HOME"), "tmp", "HALSettings").resolve(this.test);

		try
		{
			IFullSettingsData initialSettings = hal.loadSettings(HALSettingsPath.resolve("HAL_fullSettingsData.xml").toFile());

			hal.configure(initialSettings);

			hal.exportCurrentSettings(exportPath.toString());

			// Copy the reference text settings next to the exported ones so both can be compared
			try
			{
				Files.copy(HALSettingsPath.resolve("HAL_settings.txt"), exportPath.resolve("HAL_settings_ref.txt"), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}

			try (InputStream refStream = Files.newInputStream(HALSettingsPath.resolve("HAL_settings.bin"));
				InputStream exportStream = Files.newInputStream(exportPath.resolve("HAL_settings.bin")))
			{
				Assert.assertEquals(refStream.available(), exportStream.available());

				byte[] bufRef = new byte[1024];
				byte[] bufExport = new byte[1024];
				while(refStream.available() != 0 && exportStream.available() != 0)
				{
					// Each pass reads up to 1024 bytes from the reference, requires the export
					// read to return the same count, then compares those bytes one by one.
					int len = refStream.read(bufRef);
					Assert.assertEquals(len, exportStream.read(bufExport));
					for(int i = 0; i < len; ++i)
					{
						Assert.assertEquals(bufRef[i], bufExport[i]);
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

}
