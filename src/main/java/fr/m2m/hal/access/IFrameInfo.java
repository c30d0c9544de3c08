/*
 * Salvo and data ids come from the sets this returns, and shot ids run from 0 below getShotCount.
 * An absent image or peak block is reported through hasImageData and hasPeakData.
 */
package fr.m2m.hal.access;

import java.util.Set;

/**
 * Where each block of a frame lies, in bytes from the frame's start.
 */
public interface IFrameInfo
{
	int getTriggerAddress(int frameId);

	int getTriggerSize(int frameId);

	Set<Integer> getSalvoIds();

	Set<Integer> getDataIds(int salvoId);

	int getShotCount(int salvoId);

	boolean hasImageData(int salvoId, int dataId);

	int getImageDataAddress(int frameId, int salvoId, int dataId);

	int getImageDataSize(int frameId, int salvoId, int dataId);

	boolean hasPeakData(int salvoId, int dataId);

	int getPeakDataAddress(int frameId, int salvoId, int dataId, int shotId);

	int getPeakDataSize(int frameId, int salvoId, int dataId, int shotId);
}
