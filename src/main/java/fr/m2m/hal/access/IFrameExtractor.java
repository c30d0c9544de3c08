/*
 * Views of a frame's trigger, image and peak blocks, each read from a buffer positioned at that
 * block.
 */
package fr.m2m.hal.access;

import java.nio.ByteBuffer;

/**
 * Reads the blocks of a frame, each given as the view that IFrameInfo's address and size point at.
 */
public interface IFrameExtractor
{
	interface ITrigger
	{
		int getTime();
	}

	interface IImageData
	{
		int getColumnCount();

		int getRowCount();

		/**
		 * Rows are samples; column and row index the image as FrameInfo lays it out.
		 */
		int getValue(int column, int row);
	}

	interface IPeakData
	{
		int getValue();

		int getSampleIndex();
	}

	ITrigger extractTrigger(ByteBuffer buffer);

	IImageData extractImageData(ByteBuffer buffer, int salvoId, int dataId);

	IPeakData extractPeakData(ByteBuffer buffer, int salvoId, int dataId, int shotId);
}
