/*
 * Gives the Scribe OAuth 1.0a flow a fitness service's request token, authorization and access
 * token endpoints. It also builds the authorization URL, which carries the request token and an
 * encoded redirect callback.
 */
package com.ralvenix.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class MMRApi extends DefaultApi10a {
    private static final String AUTHORIZE_URL = "https://api.mapmyfitness.com/3.1/oauth/authorize?&oauth_token=%s&display=touch&oauth_callback=";
    private static final String CALL_BACK_URL = "http://apps.example/applications/mmrredirect.php?oauth_key=";

    @Override
    public String getAccessTokenEndpoint() {
        return "https://api.mapmyfitness.com/3.1/oauth/access_token";
    }

    @Override
    public String getRequestTokenEndpoint() {
        return "https://api.mapmyfitness.com/3.1/oauth/request_token";
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        String authorizationUrl = null;
        String callbackurl = null;
        try {
            // The callback with the consumer key appended is URL-encoded because it becomes a
            // query parameter value. If encoding throws, the method returns null.
            callbackurl = URLEncoder.encode(CALL_BACK_URL + MMRHelper.CONSUMER_KEY, "UTF-8");
            authorizationUrl =
                String.format(AUTHORIZE_URL, requestToken.getToken()) +
                    callbackurl;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return authorizationUrl;
    }
}
