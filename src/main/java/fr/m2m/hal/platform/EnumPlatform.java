/*
 * Platforms the HAL runs on. AUTO makes HAL.initialize take the board's, and IGUANA and IGUANA_EMU
 * pair as plain and emulated.
 */
package fr.m2m.hal.platform;

public enum EnumPlatform
{
	AUTO,
	PC_NO_EMU,
	IGUANA,
	IGUANA_EMU,
	PANTHER;

	/**
	 * The constant whose name the token is or begins with, case ignored (the longest such name, so
	 * that "IGUANA_EMU_64x128" gives IGUANA_EMU); AUTO for null.
	 */
	public static EnumPlatform parseString(String token)
	{
		if (token == null)
		{
			return AUTO;
		}
		EnumPlatform found = null;
		for (EnumPlatform platform : values())
		{
			// The token is compared upper-case against each name, so "pc_no_emu" gives PC_NO_EMU
			// and "IGUANAX" gives IGUANA.
			if (token.toUpperCase().startsWith(platform.name()) && (found == null || platform.name().length() > found.name().length()))
			{
				found = platform;
			}
		}
		if (found == null)
		{
			throw new IllegalArgumentException("Unknown platform: " + token);
		}
		return found;
	}

	public boolean isEmu()
	{
		return this == IGUANA_EMU;
	}

	public EnumPlatform getEquivalentPlatformEmu()
	{
		// Only IGUANA has an emulated twin; every other constant maps to itself.
		return (this == IGUANA) ? IGUANA_EMU : this;
	}

	public EnumPlatform getEquivalentPlatformNotEmu()
	{
		return (this == IGUANA_EMU) ? IGUANA : this;
	}
}
