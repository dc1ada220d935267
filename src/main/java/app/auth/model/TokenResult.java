/*
 * Immutable auth token value holding a token string, expiration timestamp and integer response
 * code, with value equality, hashing and a string form. builder returns a mutable
 * InstallationResponseBuilder whose build produces instances of this class.
 */
package app.auth.model;

import util.EnumCodes;

/**
 * Auth token result.
 *
 *   1. [token] the auth token.
 *   2. [tokenExpirationTimestamp] expiration time of the token.
 *   3. [responseCode] 0 = unset, 1 = OK, 2 = BAD_CONFIG, 3 = AUTH_ERROR.
 */
public final class TokenResult {
    public final String token;
    public final long tokenExpirationTimestamp;
    public final int responseCode;

    public TokenResult(long tokenExpirationTimestamp, String token, int responseCode) {

        this.token = token;
        this.tokenExpirationTimestamp = tokenExpirationTimestamp;
        this.responseCode = responseCode;
    }

    /**
     * Presetting 0 lets build unbox the expiration even when a caller sets only token and code;
     * token stays null and code 0 unless assigned.
     */
    public static InstallationResponseBuilder builder() {
        InstallationResponseBuilder builder = new InstallationResponseBuilder();
        builder.expirationTimestamp = 0L;
        return builder;
    }
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TokenResult) {
            TokenResult that = (TokenResult) o;
            // Timestamps compare by plain ==; a zero code on this side matches only zero, and
            // other codes go to EnumCodes.equal.
            return (this.token == null ? that.token == null : this.token.equals(that.token))
                    && (this.tokenExpirationTimestamp == that.tokenExpirationTimestamp)
                    && (this.responseCode == 0 ? that.responseCode == 0 : EnumCodes.equal(this.responseCode, that.responseCode));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (this.token == null) ? 0 : this.token.hashCode();
        h$ *= 1000003;
        // Folds the 64-bit timestamp into 32 bits by XORing its halves; for example, 0x100000002
        // gives 1 ^ 2 = 3.
        h$ ^= (int) ((this.tokenExpirationTimestamp >>> 32) ^ this.tokenExpirationTimestamp);
        h$ *= 1000003;
        h$ ^= (this.responseCode == 0) ? 0 : EnumCodes.hash(this.responseCode);
        return h$;
    }

    @Override
    public String toString() {
        // Unlike InstallationResponse, code 3 prints AUTH_ERROR here; 0 and unknown codes print
        // "null".
        return "TokenResult{"
                + "token=" + token + ", "
                + "tokenExpirationTimestamp=" + tokenExpirationTimestamp + ", "
                + "responseCode=" + (responseCode == 1 ? "OK" : responseCode == 2 ? "BAD_CONFIG" : responseCode == 3 ? "AUTH_ERROR" : "null") + "}";
    }
}
