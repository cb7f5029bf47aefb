/*
 * Declares a set of string parameters that is filled from one or more URIs, or set key by key, and
 * read back as raw text or converted to typed values. Most typed getters come in two forms, with
 * and without a default value. No implementation is given here, so what a getter does with a
 * missing or unparsable value depends on the class that implements it.
 */
package com.gallato.util.lib.api.programparameters;

import com.gallato.util.lib.api.image.IColor;

import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** Parameters read from "key:value" files; keys ignore case. */
public interface IParameterSet {

	void readParametersFromFile(URI parURI);

	void setupDefaultParameters(URI parURI);

	String setParameter(String key, String value);

	boolean isParameter(String key);

	String getParameter(String key);

	String getParameter(String key, String defaultValue);

	Iterator<String> getParameters();

	UUID getParameterUUID(String key);

	URL makeProperURL(String value);

	URL getParameterURL(String key);

	float getParameterFloat(String key);

	float getParameterFloat(String key, float defaultValue);

	double getParameterDouble(String key);

	double getParameterDouble(String key, double defaultValue);

	int getParameterInt(String key);

	int getParameterInt(String key, int defaultValue);

	long getParameterLong(String key);

	long getParameterLong(String key, long defaultValue);

	boolean getParameterBoolean(String key);

	boolean getParameterBoolean(String key, boolean defaultValue);

	<T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key);

	<T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key, T defaultValue);

	long getParameterDateLong(String key);

	URI getParameterURI(String key);

	/**
	 * The result is an IColor, which travels as its 4-byte RGB value.
	 */
	IColor getParameterColor(String key);

	void resetParameters();

	void add(IParameterSet otherParameters);

	List<URI> getURIs();
}
