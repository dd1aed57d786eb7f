/*
 * Holds one text emoticon: its display string, the category it is listed under, and a second class
 * string, which is the one saved for recent entries.
 */
package com.ar.talrolor.util;

public class TextEmoticon
{
	public String classification, value, recordClass;

	public TextEmoticon(String classification, String recordClass, String value)
	{
		this.classification = classification;
		this.recordClass = recordClass;
		this.value = value;
	}
	
	public String getClassification()
	{
		return classification;
	}
	
	public String getRecordClass()
	{
		return recordClass;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Returns the emoticon string itself, which recent-list matching and saving both use.
	 */
	@Override
	public String toString()
	{
		return value;
	}
}
