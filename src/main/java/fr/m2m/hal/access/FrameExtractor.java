/*
 * Reads trigger, image and peak values out of the views that FrameInfo's addresses point at. The
 * image's shape comes from the settings. The salvo, data and shot ids never locate a value, since
 * each view already starts at its block. Values follow the view's byte order.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.nio.ByteBuffer;

public class FrameExtractor implements IFrameExtractor
{
	private final IFullSettingsData settings;

	public FrameExtractor(IFullSettingsData settings)
	{
		this.settings = settings;
	}

	public ITrigger extractTrigger(ByteBuffer buffer)
	{
		return () -> buffer.getInt(0);
	}

	public IImageData extractImageData(ByteBuffer buffer, int salvoId, int dataId)
	{
		return new IImageData()
		{
			public int getColumnCount()
			{
				return settings.getColumnCount();
			}

			public int getRowCount()
			{
				return settings.getSampleCount();
			}

			public int getValue(int column, int row)
			{
				// Samples lie column after column, two bytes each, read signed: with 512 rows,
				// column 1 row 3 is at byte (1 × 512 + 3) × 2 = 1030.
				return buffer.getShort((column * getRowCount() + row) * 2);
			}
		};
	}

	public IPeakData extractPeakData(ByteBuffer buffer, int salvoId, int dataId, int shotId)
	{
		return new IPeakData()
		{
			public int getValue()
			{
				return buffer.getInt(0);
			}

			public int getSampleIndex()
			{
				return buffer.getInt(4);
			}
		};
	}
}
