/*
 * Calibration of the board: a date saying whether the system is calibrated, and per type and index
 * a table that can be applied, stored, reloaded or reset.
 */
package fr.m2m.hal.calibration;

import java.util.Date;

public interface ICalibrationManager
{
	/**
	 * The quantities that the board calibrates, with the range of their values and the length of
	 * their tables.
	 */
	enum Type
	{
		/**
		 * RX_GAIN tables hold 9 values within -10 to 60, TX_VOLTAGE tables 5 values within 20 to
		 * 100; setCalibrationTable rejects any other length or value.
		 */
		RX_GAIN(-10, 60, 9),
		TX_VOLTAGE(20, 100, 5);

		private final double min;
		private final double max;
		private final int length;

		Type(double min, double max, int length)
		{
			this.min = min;
			this.max = max;
			this.length = length;
		}

		public double getMin()
		{
			return min;
		}

		public double getMax()
		{
			return max;
		}

		public int getLength()
		{
			return length;
		}
	}

	boolean isCalibrated();

	/**
	 * Null when the system is not calibrated.
	 */
	Date getCalibrationDate();

	void setCalibrationDate();

	void resetCalibrationDate();

	/**
	 * True when the board reports at least one table of the type.
	 */
	boolean canBeCalibrated(Type type);

	int getCalibrationTableCount(Type type);

	/**
	 * Whether a table is stored for it.
	 */
	boolean hasCalibration(Type type, int index);

	/**
	 * A copy of the applied table: editing it changes nothing until it is set.
	 */
	ICalibrationData getCalibrationTable(Type type, int index);

	/**
	 * Applies the table, and stores it too with store, when it has the type's length and all its
	 * values lie within the type's range; otherwise returns false and changes nothing. The board
	 * stand-in takes a table at once, so it gives no time to applyDelayMs.
	 */
	boolean setCalibrationTable(Type type, int index, ICalibrationData table, boolean store, int applyDelayMs);

	/**
	 * Applies the stored table again, or the factory table where none is stored.
	 */
	boolean reloadCalibration(Type type, int index);

	/**
	 * Removes the stored table and applies the factory one.
	 */
	boolean resetCalibration(Type type, int index);
}
