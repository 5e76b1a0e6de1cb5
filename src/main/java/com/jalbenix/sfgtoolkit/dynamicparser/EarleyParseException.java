/*
 * Unchecked exception type whose constructors each forward their arguments unchanged to the
 * matching RuntimeException constructor, so throwing it needs no throws clause.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

public class EarleyParseException extends RuntimeException {
	/**
	 * Fixed so that the serialized form stays the same.
	 */
	private static final long serialVersionUID = 6215270765412799153L;

	public EarleyParseException() {
		super();
	}
	
	public EarleyParseException(String message) {
		super(message);
	}
	
	public EarleyParseException(Throwable cause) {
		super(cause);
	}
	
	public EarleyParseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public EarleyParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStacktrace) {
		super(message, cause, enableSuppression, writableStacktrace);
	}
	
}
