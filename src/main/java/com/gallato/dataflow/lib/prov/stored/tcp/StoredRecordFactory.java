/*
 * Decodes incoming stored-data records: it registers the single major number idMajor and maps each
 * record id, with the reference-number bits masked off, to the Get or Put class that parses it.
 * Ids with no case give null.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.asio.lib.spi.record.IRecordFactory;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Record factory
 *
 */
public class StoredRecordFactory implements IRecordFactory {

    private static final Logger logger = Logger.getLogger(StoredRecordFactory.class);

    private List<Integer> majorNumbers = null;
    
    /**
     * Passed to every GetSequenceData decode as its third argument.
     */
    private static final int maxSequenceCount = 1024;
    
    public StoredRecordFactory() {
    	
        majorNumbers = new ArrayList<Integer>();
        // Major number of the stored data protocol
        majorNumbers.add(StoredDataProviderTCP.idMajor);
    }
    
    /**
     * Get major numbers.
     */
    @Override
    public List<Integer> getMajorNumbers() {
    	
        return majorNumbers;
    }

    /**
     * Read.
     * 
     * @param recordHeader
     * @param byteBuffer
     */
    @Override
    public IRecord read(IRecordHeader recordHeader, ByteBuffer byteBuffer) {
    	
        // Only the type bits are compared, so any reference number matches.
        switch (recordHeader.getId() & ~StoredDataProviderTCP.refNumMask) {
        	
	        case StoredDataProviderTCP.idGetSequenceNumberMix: // Can be two versions of records with same id
	            // A record size of exactly 46 is decoded as GetSequenceNumberV1; any other size
	            // falls through to the next case and is decoded as GetSequenceNumber, as for
	            // idGetSequenceNumber.
	            if (recordHeader.getRecordSize() == 46) {
	            	
	                logger.info("Got GetSequenceNumberMix - old version");
	                return new GetSequenceNumberV1(recordHeader, byteBuffer);
	            } else {
	                logger.info("Got GetSequenceNumberMix - new version");
	                
	            }
	        case StoredDataProviderTCP.idGetSequenceNumber:
	            return new GetSequenceNumber(recordHeader, byteBuffer);
	            
	        case StoredDataProviderTCP.idGetSequenceData:
	            return new GetSequenceData(recordHeader, byteBuffer, maxSequenceCount);
	            
	        case StoredDataProviderTCP.idGetLatestData:
	            return new GetLatestData(recordHeader, byteBuffer);
	            
	        case StoredDataProviderTCP.idPutLatestData:
	            return new PutLatestData(recordHeader, byteBuffer);
	            
	        case StoredDataProviderTCP.idPutSequenceNumber:
	            return new PutSequenceNumber(recordHeader, byteBuffer);
	            
	        case StoredDataProviderTCP.idPutSequenceData:
	            return new PutSequenceData(recordHeader, byteBuffer);
        }
        return null;
    }
}
