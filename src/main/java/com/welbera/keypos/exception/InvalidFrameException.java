package com.welbera.keypos.exception;

/**
 * A PIN pad's answer that is too short or not as long as the command expects.
 */
public class InvalidFrameException extends RuntimeException {
}
