package fr.brarivan.oslc.query.where;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link OslcQueryWhereClauseParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface OslcQueryWhereClauseVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#where}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhere(OslcQueryWhereClauseParser.WhereContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#compound_term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompound_term(OslcQueryWhereClauseParser.Compound_termContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#simple_term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimple_term(OslcQueryWhereClauseParser.Simple_termContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm(OslcQueryWhereClauseParser.TermContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#comp_term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComp_term(OslcQueryWhereClauseParser.Comp_termContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#in_term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIn_term(OslcQueryWhereClauseParser.In_termContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#scoped_term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScoped_term(OslcQueryWhereClauseParser.Scoped_termContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#identifier_wc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier_wc(OslcQueryWhereClauseParser.Identifier_wcContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#identifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(OslcQueryWhereClauseParser.IdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#in_val}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIn_val(OslcQueryWhereClauseParser.In_valContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(OslcQueryWhereClauseParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#uriRefEsc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUriRefEsc(OslcQueryWhereClauseParser.UriRefEscContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#literalValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiteralValue(OslcQueryWhereClauseParser.LiteralValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#prefixedName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrefixedName(OslcQueryWhereClauseParser.PrefixedNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#chars}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitChars(OslcQueryWhereClauseParser.CharsContext ctx);
	/**
	 * Visit a parse tree produced by {@link OslcQueryWhereClauseParser#decimal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDecimal(OslcQueryWhereClauseParser.DecimalContext ctx);
}
