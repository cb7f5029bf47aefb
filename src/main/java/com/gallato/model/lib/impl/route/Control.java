package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** A control with its marks; its bytes add the short name and the marks to the named ones. */
public class Control extends AbstractMetadataContainer implements IControl {

	private String shortName;

	private final List<ControlPoint> controlPoints = new CopyOnWriteArrayList<ControlPoint>();

	public Control(UUID id, String name, String shortName) {
		super(id, name);
		this.shortName = shortName;
	}

	/** Reads what serialize writes. */
	public Control(ByteBuffer byteBuffer) {
		super(byteBuffer);
		shortName = SerializationHelper.getString(byteBuffer);
		for (int i = byteBuffer.getInt(); i > 0; i--) {
			ControlPoint point = new ControlPoint();
			point.setLat(byteBuffer.getDouble());
			point.setLon(byteBuffer.getDouble());
			point.setTimeStamp(byteBuffer.getLong());
			controlPoints.add(point);
		}
	}

	public String getShortName() {
		return shortName;
	}

	/** Returns the marks in the order they were added. */
	public List<ControlPoint> getControlPoints() {
		return controlPoints;
	}

	public void addControlPoint(ControlPoint controlPoint) {
		controlPoints.add(controlPoint);
	}

	/** Takes the other's name, short name and marks; the id and metadata stay. */
	public void copy(Control control) {
		_name = control._name;
		shortName = control.shortName;
		controlPoints.clear();
		controlPoints.addAll(control.controlPoints);
	}

	@Override
	public int getSize() {
		return super.getSize() + 4 + (shortName == null ? 0 : SerializationHelper.getStringSize(shortName)) + 4
				+ 24 * controlPoints.size();
	}

	@Override
	public void serialize(ByteBuffer byteBuffer) {
		super.serialize(byteBuffer);
		SerializationHelper.putString(byteBuffer, shortName);
		byteBuffer.putInt(controlPoints.size());
		for (ControlPoint point : controlPoints) {
			byteBuffer.putDouble(point.getLat());
			byteBuffer.putDouble(point.getLon());
			byteBuffer.putLong(point.getTimeStamp());
		}
	}
}
