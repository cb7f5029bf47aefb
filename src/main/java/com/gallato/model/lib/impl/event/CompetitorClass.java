/*
 * Names a group of competitors with a description and keeps the competitors that have joined it.
 * Only the superclass's data and the description are serialized; the competitor list is filled at
 * run time through addCompetitor, which Competitor.setCompetitorClass calls.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompetitorClass extends AbstractNamed implements ICompetitorClass {

	private String description;
	/**
	 * Copy-on-write, so callers can iterate while competitors are added without a
	 * ConcurrentModificationException.
	 */
	private List<ICompetitor> competitors;
	
	
	public CompetitorClass(UUID id, String name, String description) {
		super(id, name);
		this.description = description;
		this.competitors = new CopyOnWriteArrayList<>();
	}
	
	
	public CompetitorClass(byte[] buffer) {
		this(ByteBuffer.wrap(buffer));
	}
	
	public CompetitorClass(ByteBuffer buffer) {
		super(buffer);
		this.description = SerializationHelper.getString(buffer);
		// the competitor list is not serialized, start with an empty one
		this.competitors = new CopyOnWriteArrayList<>();
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", " + this._name;
	}


	/**
	 * Returns the live list, so changes made by a caller affect this class directly.
	 */
	@Override
	public List<ICompetitor> getCompetitors() {
		return this.competitors;
	}


	/**
	 * Package-private and without a duplicate check, so the same competitor added twice appears
	 * twice.
	 */
	void addCompetitor(ICompetitor competitor) {
		this.competitors.add(competitor);
	}


	@Override
	public void serialize(ByteBuffer buffer) {
		super.serialize(buffer);
		SerializationHelper.putString(buffer, this.description);
	}


	@Override
	public int getSize() {
		int size = super.getSize();
		// Adds a fixed 4 bytes, then the description's size only when one is present.
		size += 4;
		if (this.description != null) {
			size += SerializationHelper.getStringSize(this.description);
		}
		return size;
	}
	
	/**
	 * Name and description are overwritten, while competitors are merged: each one not already
	 * present by equals is appended, and existing entries are kept.
	 */
	public void copy(CompetitorClass competitorClass) {
		this._name = competitorClass._name;
		this.description = competitorClass.description;
		for (ICompetitor competitor: competitorClass.competitors) {
			if (!this.competitors.contains(competitor)) {
				this.competitors.add(competitor);
			}
		}
	}
}
