package com.sa.tctap2018.util;

/**
 * A callback with one argument, as PermissionManager hands it its call parameter.
 */
public interface CommonInterface {
	public void call(Object o);
}
