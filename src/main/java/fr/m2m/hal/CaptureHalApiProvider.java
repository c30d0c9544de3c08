/*
 * One HAL instance, created when the class loads and shared by every caller of getHAL.
 */
package fr.m2m.hal;

public class CaptureHalApiProvider
{
	private static final IHAL INSTANCE = new HAL();

	public static IHAL getHAL()
	{
		return INSTANCE;
	}
}
