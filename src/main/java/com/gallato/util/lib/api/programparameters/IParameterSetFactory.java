package com.gallato.util.lib.api.programparameters;

import java.net.URI;
import java.util.List;

/** Makes parameter sets from parameter files. */
public interface IParameterSetFactory {

	/** Reads the parameter file at the URI. */
	IParameterSet createParameterSet(URI parametersURI);

	/** Reads the parameter files in order; later keys replace earlier ones. */
	IParameterSet createParameterSet(List<URI> parametersURIs);
}
