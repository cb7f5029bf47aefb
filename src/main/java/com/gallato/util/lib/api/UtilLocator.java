package com.gallato.util.lib.api;

import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.util.lib.api.programparameters.IParameterSetFactory;
import com.gallato.util.lib.impl.programparameters.DefaultParameterSetFactory;

import java.net.URI;

/** The Class UtilLocator: hands out the util services. */
public final class UtilLocator {

	private static final IParameterSetFactory PARAMETER_SET_FACTORY = new DefaultParameterSetFactory();

	private UtilLocator() {
	}

	/** Reads the parameter file at the URI. */
	public static IParameterSet createParamerSet(URI parametersURI) {
		return PARAMETER_SET_FACTORY.createParameterSet(parametersURI);
	}
}
