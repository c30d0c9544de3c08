/*
 * One acquired frame, read through views over its bytes.
 */
package fr.m2m.hal;

import java.nio.ByteBuffer;

public interface IFrame
{
	/**
	 * A view of the size bytes found at address, whose index 0 is that address.
	 */
	ByteBuffer getBufferView(int address, int size);
}
