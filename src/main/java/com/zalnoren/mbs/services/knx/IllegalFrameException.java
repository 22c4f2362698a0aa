package com.zalnoren.mbs.services.knx;

/** Thrown when a received frame or structure is malformed. */
public class IllegalFrameException extends RuntimeException {

	public IllegalFrameException(String message) {
		super(message);
	}
}
