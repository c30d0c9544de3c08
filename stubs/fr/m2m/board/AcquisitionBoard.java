// Stand-in for the ultrasonic acquisition board, which is not attached to these machines; it plays
// the board for every platform, real or *_EMU. It is an Iguana, revision A, with a 64x128 mux. It
// opens firmware sessions, keeps its power-save mode, takes the settings image that the HAL sends
// and computes the visualization frames from it when they are read: it runs no thread of its own.
package fr.m2m.board;

import java.nio.ByteBuffer;

public class AcquisitionBoard
{
	public static final AcquisitionBoard INSTANCE = new AcquisitionBoard();

	private static final long FRAME_PERIOD_NS = 10_000_000L;
	private static final int FRAME_HEADER = 0xFFCEACEA;
	private static final int FRAME_HEADER_SIZE = 64;

	private String powerSaveMode = "None";
	private String firmware;
	// The first words of the settings image: salvos, data per salvo, shots per salvo, columns,
	// samples per A-scan, image output, peak output.
	private final int[] settings = new int[7];
	private long acquisitionStartNs = -1;
	private long lastReadCounter;

	public String getPlatformName()
	{
		return "IGUANA";
	}

	public String getRevision()
	{
		return "A";
	}

	public String getMux()
	{
		return "MUX_64x128";
	}

	public String openSession(String firmware)
	{
		if (!"None".equals(powerSaveMode))
		{
			return "DPC_Session_PlatformError";
		}
		this.firmware = firmware;
		return "DPC_Session_NoError";
	}

	public void closeSession()
	{
		stopVisualization();
		firmware = null;
	}

	public void setPowerSaveMode(String mode)
	{
		powerSaveMode = mode;
	}

	public int getCalibrationTableCount(String quantity)
	{
		if (firmware == null)
		{
			return 0;
		}
		// A receive gain table for each half of the mux, one pulser voltage table.
		switch (quantity)
		{
			case "RX_GAIN":
				return 2;
			case "TX_VOLTAGE":
				return 1;
			default:
				return 0;
		}
	}

	public void writeSettings(byte[] image)
	{
		ByteBuffer buffer = ByteBuffer.wrap(image);
		for (int i = 0; i < settings.length; i++)
		{
			settings[i] = buffer.getInt(4 * i);
		}
	}

	public void startVisualization()
	{
		acquisitionStartNs = System.nanoTime();
		lastReadCounter = 0;
	}

	public void stopVisualization()
	{
		acquisitionStartNs = -1;
	}

	private long currentCounter()
	{
		return (System.nanoTime() - acquisitionStartNs) / FRAME_PERIOD_NS;
	}

	public boolean hasNewFrame()
	{
		return acquisitionStartNs >= 0 && currentCounter() > lastReadCounter;
	}

	/**
	 * The newest frame, or null when none came since the last read: the header, then for each
	 * salvo and data its image (column after column of 16-bit samples) and the peak of each shot's
	 * A-scan (its largest |sample| and that sample's index, two ints).
	 */
	public byte[] readFrame()
	{
		if (!hasNewFrame())
		{
			return null;
		}
		long counter = currentCounter();
		lastReadCounter = counter;
		int salvos = settings[0], data = settings[1], shots = settings[2], columns = settings[3], samples = settings[4];
		boolean image = settings[5] != 0, peak = settings[6] != 0;

		ByteBuffer frame = ByteBuffer.allocate(FRAME_HEADER_SIZE + salvos * data * ((image ? columns * samples * 2 : 0) + (peak ? shots * 8 : 0)));
		frame.putInt(0, FRAME_HEADER).putInt(16, (int) counter).putInt(32, (int) (counter * FRAME_PERIOD_NS / 1000));
		frame.position(FRAME_HEADER_SIZE);
		for (int salvoId = 0; salvoId < salvos; salvoId++)
		{
			for (int dataId = 0; dataId < data; dataId++)
			{
				for (int column = 0; image && column < columns; column++)
				{
					for (int index = 0; index < samples; index++)
					{
						frame.putShort(sample(salvoId, dataId, column, index, samples, counter));
					}
				}
				for (int shot = 0; peak && shot < shots; shot++)
				{
					int peakIndex = 0, peakValue = -1;
					for (int index = 0; index < samples; index++)
					{
						int value = Math.abs(sample(salvoId, dataId, shot, index, samples, counter));
						if (value > peakValue)
						{
							peakIndex = index;
							peakValue = value;
						}
					}
					frame.putInt(peakValue).putInt(peakIndex);
				}
			}
		}
		return frame.array();
	}

	/**
	 * One echo an A-scan, weaker the deeper it lies; its depth moves with the column (or shot), the
	 * salvo, the data and the frame.
	 */
	private static short sample(int salvoId, int dataId, int column, int index, int samples, long counter)
	{
		int echo = (int) ((samples / 3 + 7 * column + 5 * salvoId + 3 * dataId + counter) % samples);
		double distance = (index - echo) / 4.0;
		return (short) Math.round(8000 * (1 - echo / (2.0 * samples)) * Math.exp(-distance * distance) * Math.cos(2 * distance));
	}
}
