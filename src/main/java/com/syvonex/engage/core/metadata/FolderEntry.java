/*
 * Holds a folder's display name and its ID as a string, both set only in the constructor.
 */
package com.syvonex.engage.core.metadata;

public class FolderEntry
{
	private String Name;
	private String ID;

	public FolderEntry(String name, String id)
	{
		Name = name;
		ID = id;
	}

	public String getID()
	{
		return ID;
	}
	public String getName()
	{
		return Name;
	}
}
