/*
 * Base for model objects that carry a final UUID id, a replaceable name and a synchronized map of
 * attachments. serialize writes the id and then the name, and the ByteBuffer constructor reads
 * them back in that same order. Subclasses such as Control call super.serialize first and read
 * their own fields after the super constructor. Attachments are never written to the bytes.
 */
package com.gallato.model.lib.impl;

import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.util.lib.api.serialize.ISerializable;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A model object with an id, a name and attachments; its bytes are the id and the name. */
public abstract class AbstractNamed implements ISerializable {

	private final UUID id;

	/**
	 * Protected so that subclass copy methods can replace the name while the id stays fixed.
	 */
	protected String _name;

	private final Map<IAttachmentKey, Object> attachments = Collections.synchronizedMap(new HashMap<IAttachmentKey, Object>());

	public AbstractNamed(UUID id, String name) {
		this.id = id;
		this._name = name;
	}

	/** Reads what serialize writes. */
	public AbstractNamed(ByteBuffer byteBuffer) {
		this.id = SerializationHelper.getUUID(byteBuffer);
		this._name = SerializationHelper.getString(byteBuffer);
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return _name;
	}

	public void setAttachment(IAttachmentKey key, Object value) {
		attachments.put(key, value);
	}

	public Object getAttachment(IAttachmentKey key) {
		return attachments.get(key);
	}

	@Override
	public int getSize() {
		// The size must match what putUUID and putString write; a null name counts only the fixed
		// 20 bytes.
		return 16 + 4 + (_name == null ? 0 : SerializationHelper.getStringSize(_name));
	}

	@Override
	public void serialize(ByteBuffer byteBuffer) {
		SerializationHelper.putUUID(byteBuffer, id);
		SerializationHelper.putString(byteBuffer, _name);
	}
}
