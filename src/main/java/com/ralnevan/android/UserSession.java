/*
 * Holds the signed-in user's id, session token and logged-in flag, together with a Credentials
 * store for email, password, tokens and consumer key and secret. createInstance replaces the
 * shared instance with a fresh empty session, and getInstance returns null until it has run. The
 * token field and the token written by storeTokens are kept separately.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.Credentials;

public final class UserSession
{
	private static UserSession instance;
	private String userId;
	private String token;
	private boolean loggedIn = false;
	private Credentials store = new Credentials();

	protected UserSession()
	{
	}

	public static UserSession createInstance()
	{
		instance = new UserSession();
		return instance;
	}

	public static UserSession getInstance()
	{
		return instance;
	}

	public final void setUserId(String userId)
	{
		this.userId = userId;
	}

	public final void storeCredentials(String email, String password)
	{
		this.store.setEmail(email);
		this.store.setPassword(password);
	}

	public final void setLoggedIn(boolean isLoggedIn)
	{
		this.loggedIn = isLoggedIn;
	}

	public final void setToken(String token)
	{
		this.token = token;
	}

	public final void storeTokens(String token, String extensionToken)
	{
		this.store.setToken(token);
		this.store.setExtensionToken(extensionToken);
	}

	public final void storeConsumerInfo(String key, String secret)
	{
		this.store.setConsumerKey(key);
		this.store.setConsumerSecret(secret);
	}

	public final Credentials getDataStore()
	{
		return this.store;
	}

	public final String getUserId()
	{
		return this.userId;
	}

	/**
	 * Returns the same value as getUserId; no separate account id is kept.
	 */
	public final String getAccountId()
	{
		return this.userId;
	}

	public final String getToken()
	{
		return this.token;
	}

	public final boolean isLoggedIn()
	{
		return this.loggedIn;
	}

	/**
	 * Email and password become empty strings rather than null, while tokens and consumer info
	 * already in the store are left as they are.
	 */
	public final void clearUserData()
	{
		storeCredentials("", "");
		userId = null;
		token = null;
		loggedIn = false;
	}
}
