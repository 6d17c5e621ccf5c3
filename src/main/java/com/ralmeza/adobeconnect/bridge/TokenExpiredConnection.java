package com.ralmeza.adobeconnect.bridge;

/**
 * The API server no longer accepts the token.
 */
public class TokenExpiredConnection extends Exception {
}
