/*
 * Turns the board's raw frames into a locked frame that callers read through views, a layout and
 * an extractor. start and stop switch the board's visualization on and off. While running,
 * hasDataReady polls the board and lockVisualizationData takes its newest frame, keeping it until
 * unlock or stop. The id and export calls read that kept frame. Layout and extractor both come
 * from settings, which HAL.configure assigns, so configure must run before any frame is
 * interpreted.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.board.AcquisitionBoard;
import fr.m2m.hal.access.FrameExtractor;
import fr.m2m.hal.access.FrameInfo;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

class AcquisitionEngine implements IAcquisitionEngine
{
	private final AcquisitionBoard board;
	// The configured settings, which lay out the frames.
	IFullSettingsData settings;
	private boolean running;
	/**
	 * Null when no frame is locked; getVisualizationLockedFrameId and
	 * exportVisualizationDataWithInfo need it set and throw NullPointerException otherwise.
	 */
	private byte[] lockedFrame;

	AcquisitionEngine(AcquisitionBoard board)
	{
		this.board = board;
	}

	boolean isRunning()
	{
		return running;
	}

	public void start(EAcquisitionMode mode)
	{
		board.startVisualization();
		running = true;
		if (LogSettings.LOG_ACQUISITION_INFO)
		{
			LogSettings.printLn("Acquisition started: " + mode);
		}
	}

	public void stop()
	{
		board.stopVisualization();
		running = false;
		lockedFrame = null;
		if (LogSettings.LOG_ACQUISITION_INFO)
		{
			LogSettings.printLn("Acquisition stopped");
		}
	}

	public boolean hasDataReady()
	{
		return board.hasNewFrame();
	}

	public IFrame lockVisualizationData()
	{
		byte[] frame = board.readFrame();
		lockedFrame = frame;
		// The view captures frame itself, not lockedFrame, so views taken before unlock keep
		// reading the same bytes. Wrap then slice puts index 0 at address, and an address or size
		// outside the frame throws IndexOutOfBoundsException.
		return (frame == null) ? null : (address, size) -> ByteBuffer.wrap(frame, address, size).slice();
	}

	public void unlockVisualizationData()
	{
		lockedFrame = null;
	}

	public int getVisualizationLockedFrameId()
	{
		// The frame id is the big-endian int at header byte 16, inside the 64-byte header that
		// FrameInfo skips.
		return ByteBuffer.wrap(lockedFrame).getInt(16);
	}

	public IFrameInfo getVisualizationLockedFrameInfo()
	{
		// A new layout on every call, read from the current settings, so a later configure changes
		// what it reports.
		return new FrameInfo(settings);
	}

	public IFrameExtractor getVisualizationLockedFrameExtractor()
	{
		return new FrameExtractor(settings);
	}

	public void exportVisualizationDataWithInfo(File folder) throws IOException
	{
		int frameId = getVisualizationLockedFrameId();
		IFrameInfo info = getVisualizationLockedFrameInfo();
		// Each block gets a line "name = address size"; with the default settings the first image
		// line is "image[0][0] = 64 65536".
		StringBuilder text = new StringBuilder("frameId = " + frameId + "\nframeSize = " + lockedFrame.length + "\n");
		text.append("trigger = ").append(info.getTriggerAddress(frameId)).append(' ').append(info.getTriggerSize(frameId)).append('\n');
		for (int salvoId : info.getSalvoIds())
		{
			for (int dataId : info.getDataIds(salvoId))
			{
				if (info.hasImageData(salvoId, dataId))
				{
					text.append("image[" + salvoId + "][" + dataId + "] = ").append(info.getImageDataAddress(frameId, salvoId, dataId)).append(' ').append(info.getImageDataSize(frameId, salvoId, dataId)).append('\n');
				}
				// The peak condition sits in the loop test, so with peak output off no peak lines
				// are written.
				for (int shotId = 0; info.hasPeakData(salvoId, dataId) && shotId < info.getShotCount(salvoId); shotId++)
				{
					text.append("peak[" + salvoId + "][" + dataId + "][" + shotId + "] = ").append(info.getPeakDataAddress(frameId, salvoId, dataId, shotId)).append(' ').append(info.getPeakDataSize(frameId, salvoId, dataId, shotId)).append('\n');
				}
			}
		}
		// The whole text is built before anything touches the disk, so a failing layout call
		// leaves the folder as it was.
		Files.createDirectories(folder.toPath());
		Files.write(new File(folder, "frame.bin").toPath(), lockedFrame);
		Files.write(new File(folder, "frameInfo.txt").toPath(), text.toString().getBytes("UTF-8"));
	}
}
