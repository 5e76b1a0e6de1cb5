package com.jalbenix.sfgtoolkit.lex.language;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.slf4j.Logger;

/**
 * Logs syntax errors of a lexification file as warnings and never throws, so the parser recovers
 * and loading goes on.
 */
public class LogErrorListener extends BaseErrorListener {

    private final Logger log;

    public LogErrorListener(Logger log) {
        this.log = log;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
            int charPositionInLine, String msg, RecognitionException e) {
        log.warn("Lexification syntax error at line {}:{} {}", line, charPositionInLine, msg);
    }
}
