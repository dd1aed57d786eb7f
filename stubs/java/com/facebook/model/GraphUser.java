// Stand-in for the Facebook SDK 3.x: a Graph API user. The stand-in's users come from the
// setting that StandInSetting reads.
package com.facebook.model;

/**
 * Unlike the SDK's GraphUser, extends no GraphObject and has no setters.
 */
public interface GraphUser {
	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	/**
	 * A raw Graph field such as "email" or "gender", or null when the user has none.
	 */
	Object getProperty(String propertyName);
}
