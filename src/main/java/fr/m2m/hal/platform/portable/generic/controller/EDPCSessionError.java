/*
 * Session outcome codes that the board returns by name; only DPC_Session_NoError means opened.
 */
package fr.m2m.hal.platform.portable.generic.controller;

public enum EDPCSessionError
{
	DPC_Session_NoError,
	DPC_Session_FPGAError,
	DPC_Session_FPGA_DDRError,
	DPC_Session_GenericError,
	DPC_Session_GPIOError,
	DPC_Session_PlatformError,
}
