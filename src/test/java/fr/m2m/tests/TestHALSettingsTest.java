/*
 * Checks how the test programs' settings helper turns property strings into platform, mux and
 * firmware category values. It also checks how platforms map to their emulated and non-emulated
 * counterparts.
 */
package fr.m2m.tests;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import org.junit.Assert;
import org.junit.Test;

public class TestHALSettingsTest {

    @Test
    public void parsesThePropertiesThatTheProgramsRead() {
        // One PLATFORM token names both the platform and the mux.
        Assert.assertEquals(EnumPlatform.IGUANA_EMU, TestHALSettings.getPlatform("iguana_emu_64x128"));
        Assert.assertEquals(EnumMuxUS.MUX_64x128, TestHALSettings.getMuxUs("iguana_emu_64x128"));
        // Case is ignored, and a token with no mux suffix leaves the mux on MUX_AUTO; null falls
        // back to AUTO for both.
        Assert.assertEquals(EnumPlatform.IGUANA, TestHALSettings.getPlatform("Iguana"));
        Assert.assertEquals(EnumMuxUS.MUX_AUTO, TestHALSettings.getMuxUs("IGUANA"));
        Assert.assertEquals(EnumPlatform.AUTO, TestHALSettings.getPlatform(null));
        Assert.assertEquals(EnumMuxUS.MUX_AUTO, TestHALSettings.getMuxUs(null));
        // An unknown name throws instead of falling back to AUTO, even one that contains IGUANA.
        Assert.assertThrows(IllegalArgumentException.class, () -> TestHALSettings.getPlatform("PIGUANA"));

        Assert.assertFalse(EnumPlatform.PC_NO_EMU.isEmu());
        Assert.assertEquals(EnumPlatform.IGUANA_EMU, EnumPlatform.IGUANA.getEquivalentPlatformEmu());
        Assert.assertEquals(EnumPlatform.IGUANA, EnumPlatform.IGUANA_EMU.getEquivalentPlatformNotEmu());
        // PANTHER's emulated equivalent is PANTHER itself.
        Assert.assertEquals(EnumPlatform.PANTHER, EnumPlatform.PANTHER.getEquivalentPlatformEmu());

        Assert.assertEquals(EnumFirmwareCategory.AUTOTEST, TestHALSettings.getFirmwareCategory("AutoTest"));
        Assert.assertThrows(IllegalArgumentException.class, () -> TestHALSettings.getFirmwareCategory("tfm2"));
    }
}
