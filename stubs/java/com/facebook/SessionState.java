/*
 * Stand-in for the Facebook SDK's session states (sign-in is not rebuilt here).
 */
package com.facebook;

public enum SessionState {
	/**
	 * Lacks OPENING and OPENED_TOKEN_UPDATED, which the SDK's enum has.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
