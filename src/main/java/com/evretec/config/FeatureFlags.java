/*
 * Holds a single compile-time debug switch constant, set to false.
 */
package com.evretec.config;

public class FeatureFlags {
	
	public static final boolean DEBUG_ENABLED = false; //是否使能调试
	
}
