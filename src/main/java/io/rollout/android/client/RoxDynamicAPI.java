/*
 * Wraps a DynamicAPI and forwards each flag or configuration lookup by name, with the caller's
 * default as the fallback argument.
 */
package io.rollout.android.client;

import io.rollout.client.DynamicAPI;

public class RoxDynamicAPI {

	private DynamicAPI dynamicAPI;

	public RoxDynamicAPI(DynamicAPI dynamicAPI) {
		this.dynamicAPI = dynamicAPI;
	}

	public boolean isEnabled(String name, boolean defaultValue) {
		// Passes null for the trailing argument, so these overloads never supply anything there.
		return dynamicAPI.isEnabled(name, defaultValue, null);
	}

	public String value(String name, String defaultValue) {
		return dynamicAPI.value(name, defaultValue, null);
	}

	public String value(String name, String defaultValue, String[] options) {
		return dynamicAPI.value(name, defaultValue, options, null);
	}

	/**
	 * The get* methods forward only the name and default, with no extra null argument.
	 */
	public boolean getBool(String name, boolean defaultValue) {
		return dynamicAPI.getBool(name, defaultValue);
	}

	public String getString(String name, String defaultValue) {
		return dynamicAPI.getString(name, defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return dynamicAPI.getInt(name, defaultValue);
	}

	public double getDouble(String name, double defaultValue) {
		return dynamicAPI.getDouble(name, defaultValue);
	}
}
