/*
 * Holds a person's id, contact details, job title and photo file name in final fields set once by
 * the constructor; the getters return them as given, with no checks, so any may be null.
 */
package com.syvonex.engage.core.person;

import java.util.UUID;

/**
 * A person of the metadata service, as kept in the users table.
 */
public class Person {
	private final UUID id;
	private final String email;
	private final String name;
	private final String jobTitle;
	private final String phone;
	private final String photoFile;

	public Person(UUID id, String email, String name, String jobTitle, String phone, String photoFile) {
		this.id = id;
		this.email = email;
		this.name = name;
		this.jobTitle = jobTitle;
		this.phone = phone;
		this.photoFile = photoFile;
	}

	public UUID getUUID() { return id; }

	public String getEmail() { return email; }

	public String getName() { return name; }

	public String getJobTitle() { return jobTitle; }

	public String getPhone() { return phone; }

	public String getPhotoFileName() { return photoFile; }
}
