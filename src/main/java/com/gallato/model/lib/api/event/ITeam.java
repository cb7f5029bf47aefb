package com.gallato.model.lib.api.event;

import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.serialize.ISerializable;

import java.util.UUID;

/** A team of competitors. */
public interface ITeam extends ISerializable {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();

	String getDescription();

	String getNationality();

	IImage getPicture();

	IImage getIcon();
}
