/*
 * Holds a free-text metadata string and writes it to, or reads it from, a ByteBuffer through
 * SerializationHelper.
 */
package com.gallato.model.lib.impl.metadata;

import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.util.lib.api.serialize.ISerializable;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/**
 * Simple free text implementation of the metadata fields.
 */
public class DefaultMetadata implements IMetadata, ISerializable {

	private String text;
	/**
	 * Line-break marker in incoming text; setMetadata turns each occurrence into a newline. It is
	 * used as a regex, which matches it literally because it has no special characters.
	 */
	private static final String BREAK_LINE = "###BREAKLINE###";

	public DefaultMetadata() {
		text = null;
	}

	public DefaultMetadata(String metadata) {
		setMetadata(metadata);		
	}

	public DefaultMetadata(ByteBuffer byteBuffer) {
		text = SerializationHelper.getString(byteBuffer);		
	}

	@Override
	public boolean isEmpty() {
		return text== null || text.equals("");
	}

	@Override
	public String getText() {
		return text;
	}

	public final void setMetadata(String text) {
		if(text!=null){
			this.text = text.replaceAll(BREAK_LINE , "\n");
		}
		else{
			this.text = text;
		}
	}

	@Override
	public int getSize() {
		// A fixed 4 is counted even for null text; the string size is added only when text is set.
		int size = 4;
		if(text!=null){
			size += SerializationHelper.getStringSize(text);
		}
		return size;
	}
	
	@Override
	public void serialize(ByteBuffer byteBuffer) {
		SerializationHelper.putString(byteBuffer, text);		
	}
}
