package com.gallato.model.lib.api.route;

import java.util.List;

/** A route given by its controls in order. */
public interface IControlRoute extends IRoute {

	/** Returns the controls in route order. */
	List<IControl> getControls();
}
