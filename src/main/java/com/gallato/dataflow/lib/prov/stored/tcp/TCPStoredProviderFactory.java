package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.spi.IStoredDataProviderFactory;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Factory
 * 
 */
public class TCPStoredProviderFactory implements IStoredDataProviderFactory {

	// Name
    private static final String NAME = "stored-tcp";

    /**
     * Get provider name
     */
    @Override
    public String getProviderName() {
    	
        return NAME;
    }

    /**
     * Accept
     * 
     * @param uri
     */
    @Override
    public boolean accept(URI uri) {
    	
        // Only the scheme "tcp" is accepted; a null URI is rejected.
        if (uri != null && "tcp".equals(uri.getScheme())) {
        	
            return true;
        } else {

            return false;
        }
    }

    /**
     * Create
     * 
     * @param uri
     * @param service
     */
    @Override
    public IStoredDataProvider create(URI uri, IOService service) throws ProviderCreationException {
    	
        // A URI without a port gives -1, which InetSocketAddress rejects; that is reported as
        // ProviderCreationException.
        try {
            return new StoredDataProviderTCP(service, new InetSocketAddress(uri.getHost(), uri.getPort()));
        } catch (IllegalArgumentException e) {
            throw new ProviderCreationException(e);
        }
    }
}
