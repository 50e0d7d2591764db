package io.rollout.configuration;

import io.rollout.networking.Response;
import io.rollout.reporting.DeviceProperties;
import io.rollout.security.SignatureVerifier;

import java.net.MalformedURLException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

/**
 * Reads a configuration response: a JSON object whose "data" holds the configuration document as
 * text and whose "signature" holds its Base64 signature. Without a verifier, as for a self-managed
 * server, the signature is not checked.
 */
public class ConfigurationContainerFactory {

    private final Response response;
    private final DeviceProperties deviceProperties;
    private final SignatureVerifier signatureVerifier;

    public ConfigurationContainerFactory(Response response, DeviceProperties deviceProperties, SignatureVerifier signatureVerifier) {
        this.response = response;
        this.deviceProperties = deviceProperties;
        this.signatureVerifier = signatureVerifier;
    }

    /**
     * @throws SecurityException when the signature does not verify
     * @throws org.json.JSONException when the response or the document is not the expected JSON
     */
    public ConfigurationContainer build() throws MalformedURLException {
        JSONObject json = response.getJSONObject();
        // getString throws JSONException when "data" is missing, before any verification is tried.
        String data = json.getString("data");
        // A null verifier skips the check entirely; this is the self-managed path.
        if (signatureVerifier != null) {
            boolean verified;
            try {
                // optString gives an empty string, not null, when "signature" is absent, and that
                // is what reaches the verifier.
                verified = signatureVerifier.verifySigning(data, json.optString("signature"));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new SecurityException("Configuration signature could not be checked", e);
            }
            if (!verified) {
                throw new SecurityException("Configuration signature does not verify");
            }
        }
        // The exact text that was verified is the text parsed, so nothing unchecked is read.
        return new ConfigurationContainer(new ConfigurationBuilder(deviceProperties).setJsonString(data).build());
    }
}
