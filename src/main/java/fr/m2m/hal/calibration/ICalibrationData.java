/*
 * A calibration table's values, with the range they must stay within.
 */
package fr.m2m.hal.calibration;

public interface ICalibrationData
{
	double[] getData();

	void setData(double[] data);

	double getMinCalibrated();

	double getMaxCalibrated();
}
