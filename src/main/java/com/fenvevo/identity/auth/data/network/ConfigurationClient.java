package com.fenvevo.identity.auth.data.network;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the sign-in service's configuration (its OpenID discovery document) on the calling thread.
 */
public class ConfigurationClient {

    @Inject
    public ConfigurationClient() {
    }

    public AuthorizationServiceConfiguration fetchConfiguration(String authServiceUrl) throws IOException {
        Uri discoveryUri = Uri.parse(authServiceUrl).buildUpon()
                .appendPath(AuthorizationServiceConfiguration.WELL_KNOWN_PATH)
                .appendPath(AuthorizationServiceConfiguration.OPENID_CONFIGURATION_RESOURCE)
                .build();
        HttpURLConnection connection = DefaultConnectionBuilder.INSTANCE.openConnection(discoveryUri);
        try (InputStream in = connection.getInputStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new AuthorizationServiceConfiguration(new AuthorizationServiceDiscovery(new JSONObject(json)));
        } catch (JSONException | AuthorizationServiceDiscovery.MissingArgumentException e) {
            throw new IOException("Invalid discovery document at " + discoveryUri, e);
        } finally {
            connection.disconnect();
        }
    }
}
