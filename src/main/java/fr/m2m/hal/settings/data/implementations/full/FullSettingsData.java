/*
 * Acquisition settings that fix the frame layout: salvo, data and shot counts, image size, and
 * which of image and peaks are output. With the defaults, each of the 2 × 2 blocks holds a 64 ×
 * 512 image of 65536 bytes and 4 peaks of 8 bytes. A frame is then 64 + 4 × 65568 = 262336 bytes.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bean, so that java.beans.XMLEncoder and XMLDecoder store and load it.
 */
public class FullSettingsData implements IFullSettingsData
{
	/**
	 * XMLDecoder builds the object with these defaults before setting the file's properties, so a
	 * property absent from a file loads as its default here.
	 */
	private int salvoCount = 2;
	private int dataCount = 2;
	private int shotCount = 4;
	private int columnCount = 64;
	private int sampleCount = 512;
	private boolean imageOutput = true;
	private boolean peakOutput = true;

	public int getSalvoCount()
	{
		return salvoCount;
	}

	public void setSalvoCount(int salvoCount)
	{
		this.salvoCount = salvoCount;
	}

	public int getDataCount()
	{
		return dataCount;
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
	}

	public int getShotCount()
	{
		return shotCount;
	}

	public void setShotCount(int shotCount)
	{
		this.shotCount = shotCount;
	}

	public int getColumnCount()
	{
		return columnCount;
	}

	public void setColumnCount(int columnCount)
	{
		this.columnCount = columnCount;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public boolean isImageOutput()
	{
		return imageOutput;
	}

	public void setImageOutput(boolean imageOutput)
	{
		this.imageOutput = imageOutput;
	}

	public boolean isPeakOutput()
	{
		return peakOutput;
	}

	public void setPeakOutput(boolean peakOutput)
	{
		this.peakOutput = peakOutput;
	}

	public Map<String, Integer> toRegisters()
	{
		// LinkedHashMap keeps insertion order, which is the order HAL.configure writes into the
		// image, so reordering these puts reorders the image.
		Map<String, Integer> registers = new LinkedHashMap<>();
		registers.put("SALVO_COUNT", salvoCount);
		registers.put("DATA_COUNT", dataCount);
		registers.put("SHOT_COUNT", shotCount);
		registers.put("COLUMN_COUNT", columnCount);
		registers.put("SAMPLE_COUNT", sampleCount);
		registers.put("IMAGE_OUTPUT", imageOutput ? 1 : 0);
		registers.put("PEAK_OUTPUT", peakOutput ? 1 : 0);
		return registers;
	}
}
