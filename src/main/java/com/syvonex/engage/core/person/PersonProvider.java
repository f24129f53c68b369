/*
 * Looks up a Person by UUID, passing an Android Context to the implementation.
 */
package com.syvonex.engage.core.person;

import android.content.Context;

import java.util.UUID;

public interface PersonProvider {

	Person getUser( UUID uuid, Context context);

}
