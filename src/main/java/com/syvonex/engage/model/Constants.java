/*
 * Holds this package's log tag and a default UUID.
 */
package com.syvonex.engage.model;

import java.util.UUID;

public class Constants
{
	public final static String	TAG 								 = "ENGAGE";

	final public static UUID	DEFAULT_UUID = new UUID(0, 0);
}
