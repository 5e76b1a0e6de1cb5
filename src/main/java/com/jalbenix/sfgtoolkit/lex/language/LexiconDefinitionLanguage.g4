/*
 * Lexification files: ( network ( semification ( lex ( ( feature ... ) ... ) ) ... ) ... )
 * LexiconBuilder reads the children by position and switches on the token types of atoms, so the
 * rule order and shapes, and the order of the tokens (the two brackets first, then DQUOTED,
 * SQUOTED and NAME as types 3, 4 and 5) must stay as they are. Generated with ANTLR 4.13.2:
 *   java -jar antlr-4.13.2-complete.jar -visitor -no-listener -package com.jalbenix.sfgtoolkit.lex.language LexiconDefinitionLanguage.g4
 * Only the Lexer, Parser and Visitor are kept; the BaseVisitor is checked in.
 */
grammar LexiconDefinitionLanguage;

// no EOF: LexiconBuilder visits every child of networks as a network
networks     : network* ;
network      : '(' atom semification* ')' ;
semification : '(' atom lexification* ')' ;
lexification : '(' atom '(' set* ')' ')' ;
set          : '(' atom+ ')' ;
atom         : DQUOTED | SQUOTED | NAME ;

DQUOTED : '"' ~["\r\n]* '"' ;
SQUOTED : '\'' ~['\r\n]* '\'' ;
NAME    : ~[ \t\r\n\f()"';]+ ;
COMMENT : ';' ~[\r\n]* -> skip ;
WS      : [ \t\r\n\f]+ -> skip ;
