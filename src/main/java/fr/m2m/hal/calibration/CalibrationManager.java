/*
 * Keeps each table twice: stored, the properties saved to the file, and applied, the in-memory
 * tables. The constructor loads the file if it exists, and every change to stored is saved at
 * once. A table is applied lazily on first read, from its stored value or else from a ramp over
 * the type's range. setCalibrationTable applies a checked copy and may store it; resetCalibration
 * drops the stored entry before reloading.
 */
package fr.m2m.hal.calibration;

import fr.m2m.board.AcquisitionBoard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the calibration date and the stored tables in calibration.properties, in the calibration
 * folder: the date under "date" (ms since the epoch), each table under "TYPE.index".
 */
public class CalibrationManager implements ICalibrationManager
{
	private static final String DATE_KEY = "date";

	private final File file;
	private final AcquisitionBoard board;
	private final Properties stored = new Properties();
	/**
	 * Keys are "TYPE.index", as in stored; entries are filled on first read, on set and on reload.
	 */
	private final Map<String, double[]> applied = new HashMap<>();

	public CalibrationManager(File calibrationDir, AcquisitionBoard board)
	{
		this.file = new File(calibrationDir, "calibration.properties");
		this.board = board;
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				stored.load(in);
			}
			catch (IOException e)
			{
				// A failing read aborts construction, and so HAL.initialize, with
				// UncheckedIOException.
				throw new UncheckedIOException(e);
			}
		}
	}

	private void save()
	{
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			stored.store(out, "HAL calibration");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static String key(Type type, int index)
	{
		return type.name() + "." + index;
	}

	private double[] storedOrFactory(Type type, int index)
	{
		double[] data = new double[type.getLength()];
		// Stored values are space-separated and must hold at least the type's length of numbers.
		String[] values = stored.getProperty(key(type, index), "").split(" ");
		for (int i = 0; i < data.length; i++)
		{
			// Without a stored table the values ramp evenly from min to max: RX_GAIN's nine are
			// -10, -1.25, 7.5 … 60, and TX_VOLTAGE's five are 20, 40, 60, 80, 100.
			data[i] = hasCalibration(type, index) ? Double.parseDouble(values[i]) : type.getMin() + (type.getMax() - type.getMin()) * i / (data.length - 1);
		}
		return data;
	}

	public boolean isCalibrated()
	{
		return stored.containsKey(DATE_KEY);
	}

	public Date getCalibrationDate()
	{
		return isCalibrated() ? new Date(Long.parseLong(stored.getProperty(DATE_KEY))) : null;
	}

	public void setCalibrationDate()
	{
		stored.setProperty(DATE_KEY, Long.toString(System.currentTimeMillis()));
		save();
	}

	public void resetCalibrationDate()
	{
		stored.remove(DATE_KEY);
		save();
	}

	public boolean canBeCalibrated(Type type)
	{
		return getCalibrationTableCount(type) > 0;
	}

	public int getCalibrationTableCount(Type type)
	{
		return board.getCalibrationTableCount(type.name());
	}

	public boolean hasCalibration(Type type, int index)
	{
		return stored.containsKey(key(type, index));
	}

	public ICalibrationData getCalibrationTable(Type type, int index)
	{
		// The clone keeps callers from editing the applied table in place.
		return new CalibrationData(type, index, applied.computeIfAbsent(key(type, index), k -> storedOrFactory(type, index)).clone());
	}

	public boolean setCalibrationTable(Type type, int index, ICalibrationData table, boolean store, int applyDelayMs)
	{
		double[] data = table.getData();
		if (data.length != type.getLength())
		{
			return false;
		}
		StringBuilder values = new StringBuilder();
		for (double value : data)
		{
			if (value < type.getMin() || value > type.getMax())
			{
				return false;
			}
			// Values join with single spaces in Double's text form, which storedOrFactory parses
			// back.
			values.append(values.length() == 0 ? "" : " ").append(value);
		}
		// Every check comes before this line, so a rejected table changes neither applied nor
		// stored.
		applied.put(key(type, index), data.clone());
		if (store)
		{
			stored.setProperty(key(type, index), values.toString());
			save();
		}
		return true;
	}

	public boolean reloadCalibration(Type type, int index)
	{
		applied.put(key(type, index), storedOrFactory(type, index));
		return true;
	}

	public boolean resetCalibration(Type type, int index)
	{
		// Removing first matters: reloadCalibration then finds no stored entry and applies the
		// factory ramp.
		stored.remove(key(type, index));
		save();
		return reloadCalibration(type, index);
	}
}
