/*
 * Adds a free-text metadata field and a map of named properties to a named, serializable model
 * object. setMetadata stores the text, then parses it as Java properties text and copies each key
 * into the map that getProperty reads. Serialization writes the base fields followed by the
 * metadata.
 */
package com.gallato.model.lib.impl.metadata;

import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.model.lib.api.metadata.IMetadataContainer;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Abstract implementation of a metadata container
 */
public abstract class AbstractMetadataContainer extends AbstractNamed implements IMetadataContainer {
	private static final Logger LOGGER = Logger.getLogger(AbstractMetadataContainer.class);

	protected DefaultMetadata metadata;
	
	private Map<String,Object> properties;
	
	public AbstractMetadataContainer(UUID id, String name) {
		super(id, name);
		metadata = new DefaultMetadata();
		properties = new HashMap<String, Object>();
	}
	
	public AbstractMetadataContainer(ByteBuffer byteBuffer) {
		super(byteBuffer);
		// Reads the metadata right after the base fields, in the same order serialize writes them.
		// The properties map starts empty here and is filled only by a later setMetadata.
		metadata = new DefaultMetadata(byteBuffer);
		properties = new HashMap<String, Object>();
	}

	@Override
	public IMetadata getMetadata(){
		return metadata;
	}

	public void setMetadata(String text){
		metadata.setMetadata(text);
		loadProperties();
	}

	/**
	 * Entries are only added, so keys from earlier text stay unless the new text sets them again;
	 * null text adds nothing.
	 */
	private void loadProperties() {
		if(getMetadata().getText()!=null){
			Properties properties = new Properties();
			try {
				properties.load(new StringReader(getMetadata().getText()));
				Iterator iterator = properties.keySet().iterator();
				while(iterator.hasNext()){
					String key = (String)iterator.next();
					this.addProperty(key, properties.get(key));				
				}
			} catch (IOException e) {
				LOGGER.warn("The metadata field can not be mapped as a properties file",e);
			}
		}		
	}


	@Override
	public int getSize() {
		// Must match serialize: the base size plus the metadata size.
		return super.getSize()+metadata.getSize();
	}
	
	@Override
	public void serialize(ByteBuffer byteBuffer) {
		super.serialize(byteBuffer);
		metadata.serialize(byteBuffer);
	}

	@Override
	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void addProperty(String propertyName, Object propertyValue) {
		this.properties.put(propertyName, propertyValue);
	}
}
