// Generated from LexiconDefinitionLanguage.g4 by ANTLR 4.13.2
package com.jalbenix.sfgtoolkit.lex.language;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link LexiconDefinitionLanguageParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface LexiconDefinitionLanguageVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link LexiconDefinitionLanguageParser#networks}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNetworks(LexiconDefinitionLanguageParser.NetworksContext ctx);
	/**
	 * Visit a parse tree produced by {@link LexiconDefinitionLanguageParser#network}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNetwork(LexiconDefinitionLanguageParser.NetworkContext ctx);
	/**
	 * Visit a parse tree produced by {@link LexiconDefinitionLanguageParser#semification}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSemification(LexiconDefinitionLanguageParser.SemificationContext ctx);
	/**
	 * Visit a parse tree produced by {@link LexiconDefinitionLanguageParser#lexification}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLexification(LexiconDefinitionLanguageParser.LexificationContext ctx);
	/**
	 * Visit a parse tree produced by {@link LexiconDefinitionLanguageParser#set}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSet(LexiconDefinitionLanguageParser.SetContext ctx);
	/**
	 * Visit a parse tree produced by {@link LexiconDefinitionLanguageParser#atom}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAtom(LexiconDefinitionLanguageParser.AtomContext ctx);
}