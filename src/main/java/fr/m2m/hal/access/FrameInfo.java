/*
 * Computes where each block of a frame lies from the configured settings. Every salvo and data
 * pair gets one block of the same size after the 64-byte header, its image first and then its shot
 * peaks. The frame id is ignored, so all frames of one configuration share one layout.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.util.Set;
import java.util.TreeSet;

/**
 * The frame layout that the board follows for the configured settings: a 64-byte header holding
 * the trigger time at byte 32, then for each salvo and data the image (column after column of
 * 16-bit samples) and the peak of each shot (value and sample index, two ints).
 */
public class FrameInfo implements IFrameInfo
{
	private static final int HEADER_SIZE = 64;
	private static final int TRIGGER_ADDRESS = 32;
	private static final int TRIGGER_SIZE = 4;
	private static final int PEAK_SIZE = 8;

	private final IFullSettingsData settings;

	public FrameInfo(IFullSettingsData settings)
	{
		this.settings = settings;
	}

	public int getTriggerAddress(int frameId)
	{
		return TRIGGER_ADDRESS;
	}

	public int getTriggerSize(int frameId)
	{
		return TRIGGER_SIZE;
	}

	private static Set<Integer> ids(int count)
	{
		// Ids always run from 0 to count − 1 in ascending order; a count of zero or less gives an
		// empty set.
		Set<Integer> ids = new TreeSet<>();
		for (int id = 0; id < count; id++)
		{
			ids.add(id);
		}
		return ids;
	}

	public Set<Integer> getSalvoIds()
	{
		return ids(settings.getSalvoCount());
	}

	public Set<Integer> getDataIds(int salvoId)
	{
		return ids(settings.getDataCount());
	}

	public int getShotCount(int salvoId)
	{
		return settings.getShotCount();
	}

	public boolean hasImageData(int salvoId, int dataId)
	{
		return settings.isImageOutput();
	}

	public int getImageDataAddress(int frameId, int salvoId, int dataId)
	{
		int imageSize = getImageDataSize(frameId, salvoId, dataId);
		// Peaks take eight bytes per shot only when peak output is on, so a block's size is the
		// image size plus that.
		int peaksSize = hasPeakData(salvoId, dataId) ? settings.getShotCount() * PEAK_SIZE : 0;
		// Blocks are numbered salvo-major. With the defaults (2 data, 64 × 512 image, 4 shots) a
		// block is 65536 + 32 = 65568 bytes, so salvo 1, data 0 is block 2 and starts at 64 + 2 ×
		// 65568 = 131200.
		return HEADER_SIZE + (salvoId * settings.getDataCount() + dataId) * (imageSize + peaksSize);
	}

	public int getImageDataSize(int frameId, int salvoId, int dataId)
	{
		return hasImageData(salvoId, dataId) ? settings.getColumnCount() * settings.getSampleCount() * 2 : 0;
	}

	public boolean hasPeakData(int salvoId, int dataId)
	{
		return settings.isPeakOutput();
	}

	public int getPeakDataAddress(int frameId, int salvoId, int dataId, int shotId)
	{
		// Peaks follow their block's image: shot 3 of that block starts at 131200 + 65536 + 3 × 8
		// = 196760.
		return getImageDataAddress(frameId, salvoId, dataId) + getImageDataSize(frameId, salvoId, dataId) + shotId * PEAK_SIZE;
	}

	public int getPeakDataSize(int frameId, int salvoId, int dataId, int shotId)
	{
		return PEAK_SIZE;
	}
}
