/*
 * Turns property tokens into the HAL's platform, mux and firmware enums.
 */
package fr.m2m.tests;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

/**
 * Reads the programs' -D properties.
 */
public class TestHALSettings {

    public static EnumPlatform getPlatform(String token) {
        // "IGUANA_EMU", as the acquisition test sets, gives IGUANA_EMU, and an unknown token
        // throws IllegalArgumentException.
        return EnumPlatform.parseString(token);
    }

    /**
     * The callers pass the PLATFORM property: MUX_AUTO, and so the board's mux, when it names none.
     */
    public static EnumMuxUS getMuxUs(String token) {
        return EnumMuxUS.parseString(token);
    }

    /**
     * Any category by its name, case ignored; an unknown one throws IllegalArgumentException.
     */
    public static EnumFirmwareCategory getFirmwareCategory(String token) {
        // "standard" gives STANDARD; a null token throws NullPointerException.
        return EnumFirmwareCategory.valueOf(token.toUpperCase());
    }
}
