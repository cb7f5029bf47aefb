package com.gallato.model.lib.api.attachment;

/** The key of a value attached to a model object. */
public interface IAttachmentKey {
}
