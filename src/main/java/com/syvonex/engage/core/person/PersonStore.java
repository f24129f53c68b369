/*
 * Person storage. NotifyChanges adds decoded persons and records as unknown each id that came back
 * as an error.
 */
package com.syvonex.engage.core.person;

import java.util.UUID;

public interface PersonStore {

	void addUser(Person person);
	void deleteCapturedData();
	void AddUnknownUser(UUID failedId);

}
