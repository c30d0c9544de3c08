/*
 * Autotest settings: one flag per EAutoTest, indexed by ordinal and sent as extra registers after
 * the acquisition ones.
 */
package fr.m2m.hal.settings.data.implementations.full;

import java.util.Arrays;
import java.util.Map;

/**
 * The settings of the autotest firmware: the acquisition settings and which autotests are on.
 */
public class FullSettingsDataAutotest extends FullSettingsData
{
	public enum EAutoTest
	{
		MEMORY,
		ADC,
		PULSER,
		MUX,
	}

	/**
	 * The array needs one entry per EAutoTest; a shorter one given to setEnabledTests makes
	 * toRegisters throw ArrayIndexOutOfBoundsException.
	 */
	private boolean[] enabledTests = new boolean[EAutoTest.values().length];

	public boolean[] getEnabledTests()
	{
		return enabledTests;
	}

	public void setEnabledTests(boolean[] enabledTests)
	{
		this.enabledTests = enabledTests;
	}

	public void enableAllTest()
	{
		Arrays.fill(enabledTests, true);
	}

	@Override
	public Map<String, Integer> toRegisters()
	{
		Map<String, Integer> registers = super.toRegisters();
		for (EAutoTest test : EAutoTest.values())
		{
			// Appended after the seven base registers, so the image grows to 11 ints; AUTOTEST_ADC
			// is 1 when enabledTests[1] is true.
			registers.put("AUTOTEST_" + test.name(), enabledTests[test.ordinal()] ? 1 : 0);
		}
		return registers;
	}
}
