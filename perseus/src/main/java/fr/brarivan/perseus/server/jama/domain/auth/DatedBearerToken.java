/*
 * Pairs a bearer token with the instant it was obtained.
 */
package fr.brarivan.perseus.server.jama.domain.auth;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.time.Instant;

public record DatedBearerToken(Instant obtainedAt, BearerAccessToken accessToken) {

    public boolean isValid() {
        // Obtained at 10:00 with a 3600-second lifetime, the token counts as valid only before
        // 11:00.
        var expirationDate = obtainedAt.plusSeconds(accessToken.getLifetime());
        return expirationDate.isAfter(Instant.now());
    }

}
