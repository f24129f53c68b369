package com.syvonex.engage.core.person;

import java.util.List;

/**
 * Requests person data from the server for the given ids.
 */
public interface PersonSynchroniser {
	/**
	 * Each id becomes one request.
	 */
	void fetch(List<String> ids);
}
