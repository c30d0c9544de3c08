/*
 * Firmware kinds; the board session is opened on a category's name.
 */
package fr.m2m.hal.fw;

public enum EnumFirmwareCategory
{
	STANDARD,
	TFM,
	TFM_HR,
	ATFM,
	AUTOTEST,
}
