/*
 * Connects the ASCII replay provider to the live-provider lookup: it accepts only URIs with the
 * file scheme and builds a LiveDataProviderAscii that reads that file.
 */
package com.gallato.dataflow.lib.prov.live.ascii;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.spi.ILiveDataProviderFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

public class AsciiLiveProviderFactory 
implements ILiveDataProviderFactory 
{
    private static final String NAME = "live-ascii";

    @Override
    public String getProviderName() 
    {
	return NAME;
    }

    @Override
    public boolean accept(URI uri) 
    {
	if (uri != null) {
	    return "file".equals(uri.getScheme());
	}
	return false;
    }

    @Override
    public ILiveDataProvider create(URI uri, IOService service, String group, String id) 
    throws ProviderCreationException 
    {
	try {
	    // Group and id are not used; a file that cannot be opened surfaces as
	    // ProviderCreationException wrapping the FileNotFoundException.
	    return new LiveDataProviderAscii(service, new File(uri));
	} catch (FileNotFoundException ex) {
	    throw new ProviderCreationException(ex);
	}
    }
}
