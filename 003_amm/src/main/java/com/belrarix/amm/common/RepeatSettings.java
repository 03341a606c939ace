package com.belrarix.amm.common;

/**
 * Settings for a possible command repetition
 *
 */
public class RepeatSettings {
	private int intervalMillis;
	private int repetitionCount;

	/**
	 * Both values default to 0.
	 */
	public RepeatSettings() {
	}
	
	/**
	 * Creates a <code>RepeatSettings</code> with the specified values
	 * 
	 * @param count How many times to repeat the command
	 * @param millis Wait time in ms before repeating
	 */
	public RepeatSettings(int count, int millis) {
		this.repetitionCount = count;
		this.intervalMillis = millis;
	}
	
	/**
	 * @return the intervalMillis
	 */
	public int intervalMillis() {
		return intervalMillis;
	}
	
	/**
	 * @param intervalMillis the intervalMillis to set
	 */
	public void intervalMillis(int intervalMillis) {
		this.intervalMillis = intervalMillis;
	}
	
	/**
	 * @return the repetitionCount
	 */
	public int maxAttempts() {
		// Reports the same field that the constructor's count argument sets.
		return repetitionCount;
	}
	
	/**
	 * @param repetitionCount the repetitionCount to set
	 */
	public void maxAttempts(int repetitionCount) {
		this.repetitionCount = repetitionCount;
	}


	@Override
	public String toString() {
		// For example, new RepeatSettings(3, 500) prints "Max attempts: 3, Interval: 500".
		return String.format("Max attempts: %s, Interval: %s", repetitionCount, intervalMillis);
	}
}
