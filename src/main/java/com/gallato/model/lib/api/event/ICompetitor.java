package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.metadata.IMetadataContainer;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.serialize.ISerializable;

import java.util.UUID;

/** A competitor of an event. */
public interface ICompetitor extends IMetadataContainer, ISerializable {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();

	String getFirstName();

	String getLastName();

	String getShortName();

	String getDescription();

	ITeam getTeam();

	ICompetitorClass getCompetitorClass();

	String getNationality();

	IColor getColor();

	IImage getPicture();

	IImage getIcon();

	/** Returns the time-on-time handicap. */
	float getHandicapToT();

	/** Returns the time-on-distance handicap. */
	float getHandicapToD();
}
