/*
 * Stand-in for the SessionM SDK's user (not served at the version the code calls).
 */
package com.sessionm.api;

public class User {
}
