package com.gallato.model.lib.api.attachment;

/** The Interface IAttachmentManager: hands out attachment keys. */
public interface IAttachmentManager {

	/** Returns the key named name for objects of ownerType; the same pair always gives the same key. */
	IAttachmentKey newKey(Class<?> ownerType, String name);
}
