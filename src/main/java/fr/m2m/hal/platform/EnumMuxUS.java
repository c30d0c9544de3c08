/*
 * Multiplexer configurations; MUX_AUTO makes HAL.initialize take the board's.
 */
package fr.m2m.hal.platform;

public enum EnumMuxUS
{
	MUX_AUTO,
	MUX_64x128;

	/**
	 * The mux that the token names, as "MUX_64x128" or "64x128", case ignored and wherever it
	 * stands in the token; MUX_AUTO when it names none.
	 */
	public static EnumMuxUS parseString(String token)
	{
		if (token != null)
		{
			for (EnumMuxUS mux : values())
			{
				// Only the part after "MUX_" is sought, so "IGUANA_EMU_64x128" gives MUX_64x128
				// and "IGUANA_EMU" gives MUX_AUTO.
				if (mux != MUX_AUTO && token.toUpperCase().contains(mux.name().substring("MUX_".length()).toUpperCase()))
				{
					return mux;
				}
			}
		}
		return MUX_AUTO;
	}
}
