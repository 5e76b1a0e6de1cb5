/*
 * Immutable holder pairing a lexPart string and its index with its lex string and a length;
 * toString prints lexPart:index/lexLen (lex).
 */
package com.jalbenix.sfgtoolkit.lex;

public class LexPart {
    public final String lex, lexPart;
    public final int index, lexLen;
    
    public LexPart(String lexPart, int index, String lex, int lexLen) {
        this.lex = lex;
        this.lexPart = lexPart;
        this.index = index;
        this.lexLen = lexLen;
    }
    
    public String toString(){
        return lexPart+":"+index+"/"+lexLen+" ("+lex+")";
    }
}
