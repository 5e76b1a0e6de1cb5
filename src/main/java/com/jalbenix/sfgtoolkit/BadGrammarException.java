/*
 * An unchecked exception for grammar errors. Each constructor passes its arguments unchanged to
 * the matching RuntimeException constructor, so callers never have to declare or catch it.
 */
package com.jalbenix.sfgtoolkit;

public class BadGrammarException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  
  public BadGrammarException() {
    super();
  }
  
  public BadGrammarException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public BadGrammarException(String message, Throwable cause) {
    super(message, cause);
  }

  public BadGrammarException(String message) {
    super(message);
  }

  public BadGrammarException(Throwable cause) {
    super(cause);
  }
  
}
