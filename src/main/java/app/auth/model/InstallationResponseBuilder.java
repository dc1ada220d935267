/*
 * Collects token, expiration and response code in public fields; build passes them to the
 * TokenResult constructor and returns a new instance on each call.
 */
package app.auth.model;

import app.channel.Preconditions;

/**
 * Builder for [TokenResult]. [TokenResult.builder] presets
 * [expirationTimestamp] to 0.
 */
public final class InstallationResponseBuilder {
    public String token;
    public Long expirationTimestamp;
    public int responseCode;

    /**
     * @return the built [TokenResult].
     */
    public TokenResult build() {
        String missing = "";

        if (missing.isEmpty()) {
            // expirationTimestamp is unboxed here, so a null value throws NullPointerException.
            return new TokenResult(
                    expirationTimestamp,token,responseCode);
        }
        Preconditions.fail("Missing required properties:" + missing);
        return null;
    }

}
