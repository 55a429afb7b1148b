/*
 * Mutable record of one test's outcome and its measured time, memory and output.
 */
package galsafen.report;

import pcms2.services.Outcome;

public class TestResult {
	public Outcome outcome;
	public Test test;
	public long time;
	public long memory;
	public long output;
}
