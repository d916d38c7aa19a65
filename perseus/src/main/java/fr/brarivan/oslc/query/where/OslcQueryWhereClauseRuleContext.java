package fr.brarivan.oslc.query.where;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Base of the rule contexts of {@link OslcQueryWhereClauseParser} (grammar option {@code contextSuperClass}): a
 * context accepts an {@link OslcQueryWhereClauseVisitor} by calling the visit method of its rule, as the contexts of
 * a parser generated with a visitor do (the parser is generated without one, the visitor being kept in this folder).
 */
public class OslcQueryWhereClauseRuleContext extends ParserRuleContext {

	public OslcQueryWhereClauseRuleContext() {
	}

	public OslcQueryWhereClauseRuleContext(ParserRuleContext parent, int invokingStateNumber) {
		super(parent, invokingStateNumber);
	}

	@Override
	public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
		if (!(visitor instanceof OslcQueryWhereClauseVisitor<? extends T> v)) {
			return visitor.visitChildren(this);
		}
		return switch (this) {
		case OslcQueryWhereClauseParser.WhereContext ctx -> v.visitWhere(ctx);
		case OslcQueryWhereClauseParser.Compound_termContext ctx -> v.visitCompound_term(ctx);
		case OslcQueryWhereClauseParser.Simple_termContext ctx -> v.visitSimple_term(ctx);
		case OslcQueryWhereClauseParser.TermContext ctx -> v.visitTerm(ctx);
		case OslcQueryWhereClauseParser.Comp_termContext ctx -> v.visitComp_term(ctx);
		case OslcQueryWhereClauseParser.In_termContext ctx -> v.visitIn_term(ctx);
		case OslcQueryWhereClauseParser.Scoped_termContext ctx -> v.visitScoped_term(ctx);
		case OslcQueryWhereClauseParser.Identifier_wcContext ctx -> v.visitIdentifier_wc(ctx);
		case OslcQueryWhereClauseParser.IdentifierContext ctx -> v.visitIdentifier(ctx);
		case OslcQueryWhereClauseParser.In_valContext ctx -> v.visitIn_val(ctx);
		case OslcQueryWhereClauseParser.ValueContext ctx -> v.visitValue(ctx);
		case OslcQueryWhereClauseParser.UriRefEscContext ctx -> v.visitUriRefEsc(ctx);
		case OslcQueryWhereClauseParser.LiteralValueContext ctx -> v.visitLiteralValue(ctx);
		case OslcQueryWhereClauseParser.PrefixedNameContext ctx -> v.visitPrefixedName(ctx);
		case OslcQueryWhereClauseParser.CharsContext ctx -> v.visitChars(ctx);
		case OslcQueryWhereClauseParser.DecimalContext ctx -> v.visitDecimal(ctx);
		default -> visitor.visitChildren(this);
		};
	}
}
