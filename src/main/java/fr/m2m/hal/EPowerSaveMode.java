/*
 * Power-save levels, passed to the board by constant name.
 */
package fr.m2m.hal;

public enum EPowerSaveMode
{
	None,
	Level_1,
}
