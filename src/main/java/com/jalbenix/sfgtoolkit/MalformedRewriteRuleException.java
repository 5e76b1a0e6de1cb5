package com.jalbenix.sfgtoolkit;

/**
 * Thrown when a rewrite rule is malformed.
 */
public class MalformedRewriteRuleException extends Exception {
  /**
   * Checked, unlike BadGrammarException, so callers must catch or declare it.
   */
  private static final long serialVersionUID = 1L;
}
