package com.valsaria.chariot.api.util;

import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.NotAuthorizedCirrusException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.SignatureException;

import java.security.Key;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtUtils {
	
	final static Logger logger = LoggerFactory.getLogger(JwtUtils.class);
	
	public class ChariotClaims {
		
		public final static String SUBJECT = "sub"; // the subject of the token
		public final static String ISSUER = "iss"; // the issuer of the token
		public final static String ISSUEDAT = "iat"; // the time the token was issued
		
		public final static String SESSIONID = "sessionid"; // the session id of the user
		
		public final static String ISSUER_VALUE = "valsaria";
		
	}
	
	/**
	 * Builds a signed token holding subject, fixed issuer and session id; no issued-at or expiry
	 * claim is set here, so tokens made here never expire.
	 */
	public static String createChariotJwts(String principal, String sessionId, 
			SignatureAlgorithm signatureAlgorithm, Key signingKey) {

		Validate.notEmpty(principal, "principal cannot be null or empty");
		Validate.notEmpty(sessionId, "sessionId cannot be null or empty");
		Validate.notNull(signatureAlgorithm, "signatureAlgorithm cannot be null");
		Validate.notNull(signingKey, "signingKey cannot be null");

		JwtBuilder builder = Jwts.builder();
		
		// The JWT subject is set
		builder.setSubject(principal);
		
		// The JWT issuer is set
		builder.setIssuer(ChariotClaims.ISSUER_VALUE);
		
		// The JWT sessionid claims attribute is set
		builder.claim(ChariotClaims.SESSIONID, sessionId);

		// The Chariot JWT is signed and compacted
		return builder.signWith(signingKey, signatureAlgorithm).compact();
	}
	
	/**
	 * Valid only when the signature and issuer check out and the token's claims equal the given
	 * claims as a whole; a claim added or missing on either side returns false.
	 */
	public static boolean validateChariotJwts(String jwts, Claims claims, Key signingKey) 
			throws CirrusException {

		try {
			// We parse the JWS string
			Jwt parsedJwts = Jwts.parserBuilder()
					// The chariot issuer is required
					.requireIssuer(ChariotClaims.ISSUER_VALUE)
					// The signing key is set
					.setSigningKey(signingKey)
					// The JwtParser is built
					.build()
					// The provided JWS is parsed
					.parseClaimsJws(jwts);			
			
			// We retrieve the claims
			Claims tokenClaims = (Claims)parsedJwts.getBody();

			// We make sure the provided claims are the same
			if (!claims.equals(tokenClaims)) {
				return false;
			}
		
			// The JWT is valid
			return true;
			
		}
		catch (ExpiredJwtException ex) {
			logger.trace("Validating Chariot JWTS failed due to an expired JWT");
			throw new NotAuthorizedCirrusException("Expired token");
		} 
		catch (MalformedJwtException ex) {
			logger.trace("Validating Chariot JWTS failed due to a malformed JWT");
			throw new NotAuthorizedCirrusException("Malformed token");
		}
		catch (SignatureException ex) {
			logger.trace("Validating Chariot JWTS failed due to SignatureException");
			throw new NotAuthorizedCirrusException("Invalid token");
		}
		catch (Exception ex) {
			logger.warn("Validating Chariot JWTS failed", ex);
			throw new NotAuthorizedCirrusException("Invalid token");
		}
	}
	
	/**
	 * Parses and verifies the token the same way as validateChariotJwts and returns its claims;
	 * every failure throws rather than returning null.
	 */
	public static Claims getChariotJwtsClaims(String accessToken, Key signingKey) throws CirrusException {

		try {
			// We parse the JWS string
			Jwt jwts = Jwts.parserBuilder()
					// The chariot issuer is required
					.requireIssuer(ChariotClaims.ISSUER_VALUE)
					// The signing key is set
					.setSigningKey(signingKey)
					// The JwtParser is built
					.build()
					// The provided JWS is parsed
					.parseClaimsJws(accessToken);			
			
			// We retrieve the claims
			return (Claims)jwts.getBody();
			
		}
		catch (ExpiredJwtException ex) {
			logger.trace("Getting Chariot JWTS claims failed due to an expired JWT");
			throw new NotAuthorizedCirrusException("Expired token");
		} 
		catch (MalformedJwtException ex) {
			logger.trace("Getting Chariot JWTS claims failed due to a malformed JWT");
			throw new NotAuthorizedCirrusException("Malformed token");
		}
		catch (SignatureException ex) {
			logger.trace("Getting Chariot JWTS claims failed due to SignatureException");
			throw new NotAuthorizedCirrusException("Invalid token");
		}
		catch (Exception ex) {
			logger.warn("Getting Chariot JWTS claims failed", ex);
			throw new NotAuthorizedCirrusException("Invalid token");
		}
	}
	
	public static String getChariotJwtsClaim(String accessToken, String claimKey, Key signingKey) 
			throws CirrusException {
		
		Claims tokenClaims = getChariotJwtsClaims(accessToken, signingKey);
		
		// The cast throws ClassCastException if the claim holds a non-string, such as the numeric
		// "iat"; a missing key gives null.
		return tokenClaims != null ? (String)tokenClaims.get(claimKey) : null;
	}
}
