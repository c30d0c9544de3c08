/*
 * Properties of the platform, which HAL reads from the board at initialize: the revision alone.
 */
package fr.m2m.hal.platform;

public interface IPlatformProperties
{
	enum ERevision
	{
		A,
		B,
		C,
	}

	ERevision getRevision();
}
