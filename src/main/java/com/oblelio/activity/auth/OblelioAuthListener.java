package com.oblelio.activity.auth;

/**
 * Outcome of an AuthManager login call; OblelioAuthActivity dismisses its spinner in both cases.
 */
public interface OblelioAuthListener {
	public void loginSucceeded();
	
	public void loginFailed();
}
