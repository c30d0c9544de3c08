/*
 * Wraps the single AcquisitionBoard instance for the HAL: sessions open with retries, and each
 * outcome goes through dispatchSessionErrorCode.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.board.AcquisitionBoard;

/**
 * The HAL's link to the board. TestFPGA injects a call into dispatchSessionErrorCode, which names
 * its parameters: keep their types and names.
 */
public class DataProviderAPI
{
	private static final int MAX_RETRY = 3;

	/**
	 * Every DataProviderAPI shares AcquisitionBoard.INSTANCE, so the new one that a later
	 * initialize makes reaches the same board.
	 */
	private final AcquisitionBoard board = AcquisitionBoard.INSTANCE;

	public AcquisitionBoard getBoard()
	{
		return board;
	}

	/**
	 * Opens a session on the given firmware, trying again up to MAX_RETRY times while the board
	 * refuses; every try is dispatched.
	 */
	public void openSession(String firmware)
	{
		// nRetry counts from 0, so a board that keeps refusing is tried MAX_RETRY + 1 = 4 times,
		// and the exception follows the fourth dispatch.
		for (int nRetry = 0; ; nRetry++)
		{
			String errCodeName = board.openSession(firmware);
			// A code name that is no EDPCSessionError constant throws IllegalArgumentException and
			// ends the tries.
			boolean sessionOpened = EDPCSessionError.valueOf(errCodeName) == EDPCSessionError.DPC_Session_NoError;
			dispatchSessionErrorCode(sessionOpened, errCodeName, nRetry);
			if (sessionOpened)
			{
				return;
			}
			if (nRetry == MAX_RETRY)
			{
				throw new IllegalStateException("Session not opened on " + firmware + ": " + errCodeName);
			}
		}
	}

	public void closeSession()
	{
		board.closeSession();
	}

	protected void dispatchSessionErrorCode(boolean sessionOpened, String lastErrCodeName, int nRetry)
	{
		LogSettings.printLn("Session " + (sessionOpened ? "opened" : "not opened") + ": " + lastErrCodeName + " (retry " + nRetry + ")");
	}
}
