package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** A route given by its controls in order. */
public class ControlRoute extends AbstractMetadataContainer implements IControlRoute {

	private final List<IControl> controls = new CopyOnWriteArrayList<IControl>();

	public ControlRoute(UUID id, String name) {
		super(id, name);
	}

	@Override
	public List<IControl> getControls() {
		return controls;
	}

	/** Appends the control; null, an unknown control, is skipped. */
	public void addControl(IControl control) {
		if (control != null) {
			controls.add(control);
		}
	}

	/** Takes the other's name and controls; the id and metadata stay. */
	public void copy(ControlRoute controlRoute) {
		_name = controlRoute._name;
		controls.clear();
		controls.addAll(controlRoute.controls);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", " + _name;
	}
}
