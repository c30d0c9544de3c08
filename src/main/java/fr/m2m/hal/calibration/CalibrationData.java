/*
 * One calibration table of a type and index, as CalibrationManager hands it out and takes it back.
 * It holds the array it is given without copying, so edits to that array show through getData. Min
 * and max are the type's range.
 */
package fr.m2m.hal.calibration;

import java.util.Arrays;

public class CalibrationData implements ICalibrationData
{
	private final ICalibrationManager.Type type;
	private final int index;
	private double[] data;

	public CalibrationData(ICalibrationManager.Type type, int index, double[] data)
	{
		this.type = type;
		this.index = index;
		this.data = data;
	}

	public double[] getData()
	{
		return data;
	}

	public void setData(double[] data)
	{
		this.data = data;
	}

	public double getMinCalibrated()
	{
		return type.getMin();
	}

	public double getMaxCalibrated()
	{
		return type.getMax();
	}

	@Override
	public String toString()
	{
		return type + " #" + index + ": " + Arrays.toString(data);
	}
}
