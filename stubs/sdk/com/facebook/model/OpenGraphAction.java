/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): an Open Graph action.
 */
package com.facebook.model;

/**
 * Declares none of the SDK's action accessors.
 */
public interface OpenGraphAction extends GraphObject {
}
