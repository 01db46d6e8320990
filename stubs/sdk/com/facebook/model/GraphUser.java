/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the signed-in user.
 */
package com.facebook.model;

/**
 * Fewer accessors than the SDK's GraphUser, which also has first and last names, link and
 * location.
 */
public interface GraphUser extends GraphObject {

	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	String getBirthday();

	void setBirthday(String birthday);
}
