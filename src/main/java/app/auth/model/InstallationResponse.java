/*
 * Holds an immutable installation registration result: uri, fid, refresh token, a nested
 * TokenResult and an integer response code. Equality, hashing and the string form all read these
 * fields, treating null fields and a zero code as a distinct unset value.
 */
package app.auth.model;

import util.EnumCodes;

/**
 * Installation registration result.
 *
 * [responseCode]: 0 = unset, 1 = OK, 2 = BAD_CONFIG.
 */
public final class InstallationResponse {
    public final String uri;
    public final String fid;
    public final String refreshToken;
    public final TokenResult authToken;
    /**
     * The int is stored exactly as passed; no range check is made against the codes listed in the
     * class comment.
     */
    public final int responseCode;

    public InstallationResponse(String uri, String fid, String refreshToken, TokenResult authToken, int responseCode) {

        this.uri = uri;
        this.fid = fid;
        this.refreshToken = refreshToken;
        this.authToken = authToken;
        this.responseCode = responseCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof InstallationResponse) {
            InstallationResponse that = (InstallationResponse) o;
            // Null fields equal only null; a zero code on this side matches only zero, while
            // nonzero codes are compared by EnumCodes.equal.
            return (this.uri == null ? that.uri == null : this.uri.equals(that.uri))
                    && (this.fid == null ? that.fid == null : this.fid.equals(that.fid))
                    && (this.refreshToken == null ? that.refreshToken == null : this.refreshToken.equals(that.refreshToken))
                    && (this.authToken == null ? that.authToken == null : this.authToken.equals(that.authToken))
                    && (this.responseCode == 0 ? that.responseCode == 0 : EnumCodes.equal(this.responseCode, that.responseCode));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and then XORs in one field's hash, in field order; null
        // fields and a zero code add 0, and int overflow simply wraps.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (this.uri == null) ? 0 : this.uri.hashCode();
        h$ *= 1000003;
        h$ ^= (this.fid == null) ? 0 : this.fid.hashCode();
        h$ *= 1000003;
        h$ ^= (this.refreshToken == null) ? 0 : this.refreshToken.hashCode();
        h$ *= 1000003;
        h$ ^= (this.authToken == null) ? 0 : this.authToken.hashCode();
        h$ *= 1000003;
        h$ ^= (this.responseCode == 0) ? 0 : EnumCodes.hash(this.responseCode);
        return h$;
    }

    @Override
    public String toString() {
        // Codes other than 1 and 2, including 0, print as "null".
        return "InstallationResponse{"
                + "uri=" + uri + ", "
                + "fid=" + fid + ", "
                + "refreshToken=" + refreshToken + ", "
                + "authToken=" + authToken + ", "
                + "responseCode=" + (responseCode == 1 ? "OK" : responseCode == 2 ? "BAD_CONFIG" : "null") + "}";
    }
}
