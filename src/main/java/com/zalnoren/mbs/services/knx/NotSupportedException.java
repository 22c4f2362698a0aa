package com.zalnoren.mbs.services.knx;

/** Thrown when the remote side or the caller asks for something that is not supported. */
public class NotSupportedException extends RuntimeException {

	public NotSupportedException(String message) {
		super(message);
	}
}
