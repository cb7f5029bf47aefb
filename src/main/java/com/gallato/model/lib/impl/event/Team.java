package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The Class Team.
 */
public class Team extends AbstractNamed implements ITeam {
	private static final Logger LOGGER = Logger.getLogger(Team.class);

	private String description;

	private String nationality;

	/**
	 * The profile picture of the team represented as image file
	 */
	private IImage picture;

	/**
	 * The icon of the team represented as image file
	 */
	private IImage icon;

	/**
	 * Instantiates a new team.
	 *
	 * @param uuid the uuid
	 * @param name the name
	 */
	public Team(UUID uuid, String name) {
		super(uuid, name);
	}

	/**
	 * Instantiates a new team from a byte array.
	 * 
	 * @param teamBytes byte array representation of the team, as obtained after serialization
	 */
	public Team(byte[] teamBytes) {
		// ByteBuffer.wrap shares the array rather than copying it, and reading starts at position
		// 0.
		this(ByteBuffer.wrap(teamBytes));
	}

	/**
	 * Instantiates a new team.
	 *
	 * @param byteBuffer the byte buffer
	 */
	public Team(ByteBuffer byteBuffer) {
		super(byteBuffer);
		description = SerializationHelper.getString(byteBuffer);
		nationality = SerializationHelper.getString(byteBuffer);
		try {
			// If the icon cannot be read, it stays null, the error is logged and reading goes on
			// with the picture.
			this.icon = SerializationHelper.getIImage(byteBuffer);
		} catch (MalformedURLException e) {
			LOGGER.error("Impossible to serialize the image", e);
		}
		try {
			// The same applies to the picture: on failure it stays null after logging.
			this.picture = SerializationHelper.getIImage(byteBuffer);
		} catch (MalformedURLException e) {
			LOGGER.error("Impossible to serialize the image", e);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getNationality() {
		return nationality;
	}

	@Override
	public IImage getPicture() {
		return picture;
	}

	@Override
	public IImage getIcon() {
		return icon;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		// This sets the inherited name field directly.
		_name = name;
	}

	/**
	 * Sets the description.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the nationality.
	 *
	 * @param nationality the new nationality
	 */
	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	/**
	 * Sets the picture.
	 *
	 * @param picture the new picture
	 */
	public void setPicture(IImage picture) {
		this.picture = picture;
	}

	/**
	 * Sets the icon.
	 *
	 * @param icon the new icon
	 */
	public void setIcon(IImage icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		// Only the class name and team name are shown.
		return getClass().getSimpleName() + ", " + _name;
	}

	@Override
	public int getSize() {
		int size = super.getSize();
		size += 10;
		// Null strings and images add nothing to the size.
		if (description != null) {
			size += SerializationHelper.getStringSize(description);
		}

		if (nationality != null) {
			size += SerializationHelper.getStringSize(nationality);
		}

		if (icon != null) {
			size = size + icon.getSize();
		}
		if (picture != null) {
			size = size + picture.getSize();
		}
		return size;
	}

	@Override
	public void serialize(ByteBuffer byteBuffer) {
		super.serialize(byteBuffer);
		// The field order here must match the ByteBuffer constructor: description, nationality,
		// icon, then picture.
		SerializationHelper.putString(byteBuffer, description);
		SerializationHelper.putString(byteBuffer, nationality);
		SerializationHelper.putIImage(byteBuffer, icon);
		SerializationHelper.putIImage(byteBuffer, picture);
	}

	/**
	 * Copy.
	 *
	 * @param team the team
	 */
	void copy(Team team) {
		// Name and id are left unchanged. The image references are shared with the source team,
		// not duplicated.
		description = team.description;
		icon = team.icon;
		nationality = team.nationality;
		picture = team.picture;
	}

}
