/*
 * Supplies scribe with the OAuth 1.0a endpoints Fitbit uses; the authorization URL appends the
 * request token to the touch-display authorize page.
 */
package com.ralvenix.utils;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class FitbitApi extends DefaultApi10a {
	 
    private static final String AUTHORIZE_URL = "https://www.fitbit.com/oauth/authorize?display=touch&oauth_token=";
    	
	@Override
	public String getAccessTokenEndpoint() {
		return "https://api.fitbit.com/oauth/access_token";
	}

	@Override
	public String getAuthorizationUrl(Token token) {
		return AUTHORIZE_URL+token.getToken();
	}

	@Override
	public String getRequestTokenEndpoint() {
		return "https://api.fitbit.com/oauth/request_token";
	}
}
