/*
 * Settings that FrameInfo and FrameExtractor read to lay out frames, and that HAL.configure turns
 * into the board's image.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import java.util.Map;

public interface IFullSettingsData
{
	int getSalvoCount();

	int getDataCount();

	int getShotCount();

	int getColumnCount();

	int getSampleCount();

	boolean isImageOutput();

	boolean isPeakOutput();

	/**
	 * The board's registers by name, in the order of the settings image.
	 */
	Map<String, Integer> toRegisters();
}
