/*
 * Builds parameter sets by passing one URI or a list of URIs to DefaultParameterSet, which reads
 * each file in order, so later files override or remove earlier keys.
 */
package com.gallato.util.lib.impl.programparameters;

import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.util.lib.api.programparameters.IParameterSetFactory;

import java.net.URI;
import java.util.List;

public class DefaultParameterSetFactory implements IParameterSetFactory {

    @Override
    public IParameterSet createParameterSet(URI parametersURI) {
       return new DefaultParameterSet(parametersURI);
    }

    @Override
    public IParameterSet createParameterSet(List<URI> parametersURIs) {
        // The list must hold at least one URI; only the first supplies the host and filebase
        // defaults.
        return new DefaultParameterSet(parametersURIs);
    }
}
