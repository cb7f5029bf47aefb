/*
 * Represents one competitor of an event: names, description, nationality, colour, picture, icon,
 * two handicap values, a team and a competitor class. An instance is built either from an id and
 * three names, with the rest filled in by setters, or read back from a ByteBuffer. Reading follows
 * exactly the order that serialize writes, and getSize gives the byte count to reserve before
 * writing. The class and team are written inline after the competitor's own fields, each by its
 * own serialize method. Event.updateCompetitor relies on copy to overwrite a stored instance in
 * place.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class Competitor extends AbstractMetadataContainer implements ICompetitor {
	private static final Logger LOGGER = Logger
			.getLogger(Competitor.class);
	private String firstName;
	private String lastName;
	private String shortName;
	private String description;
	private String nationality;
	private ITeam team;
	private ICompetitorClass competitorClass;
	private IColor color;
	private IImage picture;
	/**
	 * Not part of the serialized form, so an instance read from a buffer has no icon.
	 */
	private IImage icon;
	/**
	 * Handicap values are kept as float in memory but written and read as doubles in the buffer.
	 */
	private float handicapToT;
	private float handicapToD;

	public Competitor(UUID id, String firstName, String lastName,
			String shortName) {
		// A competitor built here has no description, nationality, colour, images, team or class
		// yet; getSize and serialize need the class and team set first.
		super(id, null);
		this.firstName = firstName;
		this.lastName = lastName;
		this.shortName = shortName;
	}

	/**
	 * Reads fields in the same order serialize writes them; any change to one must be mirrored in
	 * the other and in getSize.
	 */
	public Competitor(ByteBuffer byteBuffer) {
		super(byteBuffer);

		this.firstName = SerializationHelper.getString(byteBuffer);
		this.lastName = SerializationHelper.getString(byteBuffer);
		this.shortName = SerializationHelper.getString(byteBuffer);
		this.description = SerializationHelper.getString(byteBuffer);
		this.nationality = SerializationHelper.getString(byteBuffer);
		this.color = SerializationHelper.getColor(byteBuffer);
		// Handicaps are stored as doubles in the buffer and narrowed back to float here.
		this.handicapToT = (float) byteBuffer.getDouble();
		this.handicapToD = (float) byteBuffer.getDouble();
		try {
			// If the image data cannot be turned into an image, the error is logged, picture stays
			// null and reading goes on with the class and team.
			this.picture = SerializationHelper.getIImage(byteBuffer);
		} catch (MalformedURLException e) {
			LOGGER.error("Impossible to serialize the image", e);
		}

		// The class and team are decoded as new instances from the same buffer, so they are
		// separate objects from any an event already holds. The new class starts with an empty
		// competitor list, and this competitor is not added to it.
		this.competitorClass = new CompetitorClass(byteBuffer);
		this.team = new Team(byteBuffer);

	}

	@Override
	public String getName() {
		// With no first name only the last name is returned; otherwise both are joined by a space,
		// e.g. "Ada" and "Lovelace" give "Ada Lovelace", and a null last name is appended as the
		// text null.
		return this.firstName == null ? this.lastName : this.firstName + " "
				+ this.lastName;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public ITeam getTeam() {
		return this.team;
	}

	@Override
	public ICompetitorClass getCompetitorClass() {
		return this.competitorClass;
	}

	@Override
	public String getNationality() {
		return nationality;
	}

	@Override
	public IColor getColor() {
		return this.color;
	}

	@Override
	public IImage getPicture() {
		return this.picture;
	}

	@Override
	public IImage getIcon() {
		return this.icon;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setColor(IColor color) {
		this.color = color;
	}

	public void setPicture(IImage picture) {
		this.picture = picture;
	}

	public void setIcon(IImage icon) {
		this.icon = icon;
	}

	public void setTeam(ITeam team) {
		this.team = team;
	}

	/**
	 * Also registers this competitor in the new class's list, so the argument must be a non-null
	 * CompetitorClass. Setting the same class twice lists the competitor twice, and a previous
	 * class keeps its entry.
	 */
	public void setCompetitorClass(ICompetitorClass competitorClass) {
		this.competitorClass = competitorClass;
		((CompetitorClass) competitorClass).addCompetitor(this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + this.shortName;
	}

	@Override
	public float getHandicapToT() {
		return this.handicapToT;
	}

	@Override
	public float getHandicapToD() {
		return this.handicapToD;
	}

	public void setHandicapToT(float handicapToT) {
		this.handicapToT = handicapToT;
	}

	public void setHandicapToD(float handicapToD) {
		this.handicapToD = handicapToD;
	}

	@Override
	public int getSize() {
		int size = super.getSize();
		// A fixed 38 bytes is added on top of the variable parts; null strings, a null colour or a
		// null picture add nothing beyond it.
		size += 38;
		if (firstName != null) {
			size += SerializationHelper.getStringSize(firstName);
		}
		if (lastName != null) {
			size += SerializationHelper.getStringSize(lastName);
		}
		if (shortName != null) {
			size += SerializationHelper.getStringSize(shortName);
		}
		if (description != null) {
			size += SerializationHelper.getStringSize(description);
		}
		if (nationality != null) {
			size += SerializationHelper.getStringSize(nationality);
		}
		if (this.color != null) {
			size += this.color.getSize();
		}
		if (this.picture != null) {
			size += this.picture.getSize();
		}
		// competitorClass and team are dereferenced without a null check, so both must be set
		// before sizing.
		size += competitorClass.getSize();
		size += team.getSize();
		return size;
	}

	@Override
	public void serialize(ByteBuffer byteBuffer) {
		super.serialize(byteBuffer);
		// The write order here defines the layout that the ByteBuffer constructor reads back.
		SerializationHelper.putString(byteBuffer, firstName);
		SerializationHelper.putString(byteBuffer, lastName);
		SerializationHelper.putString(byteBuffer, shortName);
		SerializationHelper.putString(byteBuffer, description);
		SerializationHelper.putString(byteBuffer, nationality);
		SerializationHelper.putIColor(byteBuffer, this.color);
		byteBuffer.putDouble(handicapToT);
		byteBuffer.putDouble(handicapToD);
		SerializationHelper.putIImage(byteBuffer, this.picture);
		competitorClass.serialize(byteBuffer);
		team.serialize(byteBuffer);
	}

	/**
	 * Overwrites every field declared here with the other competitor's references, leaving the
	 * superclass's id and metadata untouched. The class is assigned directly, so unlike
	 * setCompetitorClass this competitor is not added to that class's list.
	 */
	public void copy(Competitor competitor) {
		this.color = competitor.color;
		this.competitorClass = competitor.competitorClass;
		this.description = competitor.description;
		this.firstName = competitor.firstName;
		this.handicapToD = competitor.handicapToD;
		this.handicapToT = competitor.handicapToT;
		this.icon = competitor.icon;
		this.lastName = competitor.lastName;
		this.nationality = competitor.nationality;
		this.picture = competitor.picture;
		this.shortName = competitor.shortName;
		this.team = competitor.team;
	}

}
