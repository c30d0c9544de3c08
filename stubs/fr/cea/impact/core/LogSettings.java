// Stand-in for the CEA logging library (fr.cea.impact.core), which no package registry serves:
// only the flags, the line logger and the chrono that this project calls.
package fr.cea.impact.core;

public class LogSettings
{
	public static boolean LOG_ACQUISITION_INFO = true;
	public static boolean LOG_FIR_FREQUENCY = true;

	public static void printLn(String line)
	{
		System.err.println(line);
	}

	public static class Chrono
	{
		private long startNs;
		private long deltaNs;

		public void start()
		{
			startNs = System.nanoTime();
		}

		public void stop()
		{
			deltaNs = System.nanoTime() - startNs;
		}

		public double getDeltaMs()
		{
			return deltaNs / 1e6;
		}

		public String getDeltaMsStr(String label)
		{
			return String.format("%s : %.3f ms", label, getDeltaMs());
		}
	}
}
