package fr.brarivan.oslc.query.where;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link OslcQueryWhereClauseParser}.
 */
public interface OslcQueryWhereClauseListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#where}.
	 * @param ctx the parse tree
	 */
	void enterWhere(OslcQueryWhereClauseParser.WhereContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#where}.
	 * @param ctx the parse tree
	 */
	void exitWhere(OslcQueryWhereClauseParser.WhereContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#compound_term}.
	 * @param ctx the parse tree
	 */
	void enterCompound_term(OslcQueryWhereClauseParser.Compound_termContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#compound_term}.
	 * @param ctx the parse tree
	 */
	void exitCompound_term(OslcQueryWhereClauseParser.Compound_termContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#simple_term}.
	 * @param ctx the parse tree
	 */
	void enterSimple_term(OslcQueryWhereClauseParser.Simple_termContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#simple_term}.
	 * @param ctx the parse tree
	 */
	void exitSimple_term(OslcQueryWhereClauseParser.Simple_termContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#term}.
	 * @param ctx the parse tree
	 */
	void enterTerm(OslcQueryWhereClauseParser.TermContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#term}.
	 * @param ctx the parse tree
	 */
	void exitTerm(OslcQueryWhereClauseParser.TermContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#comp_term}.
	 * @param ctx the parse tree
	 */
	void enterComp_term(OslcQueryWhereClauseParser.Comp_termContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#comp_term}.
	 * @param ctx the parse tree
	 */
	void exitComp_term(OslcQueryWhereClauseParser.Comp_termContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#in_term}.
	 * @param ctx the parse tree
	 */
	void enterIn_term(OslcQueryWhereClauseParser.In_termContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#in_term}.
	 * @param ctx the parse tree
	 */
	void exitIn_term(OslcQueryWhereClauseParser.In_termContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#scoped_term}.
	 * @param ctx the parse tree
	 */
	void enterScoped_term(OslcQueryWhereClauseParser.Scoped_termContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#scoped_term}.
	 * @param ctx the parse tree
	 */
	void exitScoped_term(OslcQueryWhereClauseParser.Scoped_termContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#identifier_wc}.
	 * @param ctx the parse tree
	 */
	void enterIdentifier_wc(OslcQueryWhereClauseParser.Identifier_wcContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#identifier_wc}.
	 * @param ctx the parse tree
	 */
	void exitIdentifier_wc(OslcQueryWhereClauseParser.Identifier_wcContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#identifier}.
	 * @param ctx the parse tree
	 */
	void enterIdentifier(OslcQueryWhereClauseParser.IdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#identifier}.
	 * @param ctx the parse tree
	 */
	void exitIdentifier(OslcQueryWhereClauseParser.IdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#in_val}.
	 * @param ctx the parse tree
	 */
	void enterIn_val(OslcQueryWhereClauseParser.In_valContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#in_val}.
	 * @param ctx the parse tree
	 */
	void exitIn_val(OslcQueryWhereClauseParser.In_valContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(OslcQueryWhereClauseParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(OslcQueryWhereClauseParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#uriRefEsc}.
	 * @param ctx the parse tree
	 */
	void enterUriRefEsc(OslcQueryWhereClauseParser.UriRefEscContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#uriRefEsc}.
	 * @param ctx the parse tree
	 */
	void exitUriRefEsc(OslcQueryWhereClauseParser.UriRefEscContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#literalValue}.
	 * @param ctx the parse tree
	 */
	void enterLiteralValue(OslcQueryWhereClauseParser.LiteralValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#literalValue}.
	 * @param ctx the parse tree
	 */
	void exitLiteralValue(OslcQueryWhereClauseParser.LiteralValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#prefixedName}.
	 * @param ctx the parse tree
	 */
	void enterPrefixedName(OslcQueryWhereClauseParser.PrefixedNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#prefixedName}.
	 * @param ctx the parse tree
	 */
	void exitPrefixedName(OslcQueryWhereClauseParser.PrefixedNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#chars}.
	 * @param ctx the parse tree
	 */
	void enterChars(OslcQueryWhereClauseParser.CharsContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#chars}.
	 * @param ctx the parse tree
	 */
	void exitChars(OslcQueryWhereClauseParser.CharsContext ctx);
	/**
	 * Enter a parse tree produced by {@link OslcQueryWhereClauseParser#decimal}.
	 * @param ctx the parse tree
	 */
	void enterDecimal(OslcQueryWhereClauseParser.DecimalContext ctx);
	/**
	 * Exit a parse tree produced by {@link OslcQueryWhereClauseParser#decimal}.
	 * @param ctx the parse tree
	 */
	void exitDecimal(OslcQueryWhereClauseParser.DecimalContext ctx);
}
