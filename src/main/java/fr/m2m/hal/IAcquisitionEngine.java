/*
 * Control and frame access of an acquisition: start, poll hasDataReady, lock a frame, read it
 * through the locked frame's id, layout and extractor, then unlock and stop.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;

import java.io.File;
import java.io.IOException;

public interface IAcquisitionEngine
{
	void start(EAcquisitionMode mode);

	void stop();

	boolean hasDataReady();

	/**
	 * The newest frame, kept until unlockVisualizationData; null when no new frame is there.
	 */
	IFrame lockVisualizationData();

	void unlockVisualizationData();

	/**
	 * Needs a locked frame.
	 */
	int getVisualizationLockedFrameId();

	IFrameInfo getVisualizationLockedFrameInfo();

	IFrameExtractor getVisualizationLockedFrameExtractor();

	/**
	 * Writes the locked frame's bytes and the text of its info into the folder.
	 */
	void exportVisualizationDataWithInfo(File folder) throws IOException;
}
