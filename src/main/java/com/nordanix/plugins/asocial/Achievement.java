package com.nordanix.plugins.asocial;

public interface Achievement {

	
	
	/**
	 * Tells callers whether progress updates apply to this achievement.
	 */
	boolean isIncremental();
	
	/**
	 * Provide some implementations that you need to update progress
	 * Treat this as a get/set thing.
	 * 
	 * @param _progress
	 */
	@SuppressWarnings("UnusedParameters")
	abstract void updateProgress(float _progress);
	
	/**
	 * Get progress
	 * @return
	 */
	float getProgress();
}
