/*
 * Turns value and identifier nodes of an OSLC where-clause parse tree into query value objects,
 * mostly built through the injected factory. URI references are unescaped between their angle
 * brackets. Booleans and strings are read from their first token. Decimals and prefixed names are
 * rebuilt by joining the text of their children. Nodes not handled here fall back to the base
 * visitor's child traversal.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQBoolean;
import fr.brarivan.oslc.query.where.OQDecimal;
import fr.brarivan.oslc.query.where.OQStringValue;
import fr.brarivan.oslc.query.where.OQUriRefEsc;
import fr.brarivan.oslc.query.where.OQValue;
import fr.brarivan.oslc.query.where.OQWhereFactory;
import fr.brarivan.oslc.query.where.OslcQueryWhereClauseBaseVisitor;
import fr.brarivan.oslc.query.where.OslcQueryWhereClauseParser;

import java.math.BigDecimal;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.springframework.beans.factory.annotation.Autowired;

public class OQValueProducer extends OslcQueryWhereClauseBaseVisitor<OQValue> {

	@Autowired
	private OQWhereFactory factory;

	@Override
	public OQValue visitUriRefEsc(OslcQueryWhereClauseParser.UriRefEscContext ctx) {
		final OQUriRefEsc result = factory.createUriRefEsc();
		// Only a reference with content between the brackets gets a raw URI; for an empty
		// reference it stays unset. The loop skips the first and last children, which are the
		// brackets.
		if (ctx.getChildCount() > 2) {
			final StringBuilder b = new StringBuilder(100);
			// Start at index 1, children include <>
			for (int i = 1; i < ctx.getChildCount() - 1; i++) {
				final ParseTree child = ctx.getChild(i);
				final Object payload = child.getPayload();
				// Escape tokens become the character they stand for and other tokens keep their
				// text. Children that are not tokens are skipped. For example, the children '<',
				// 'a', GT_ESC, 'b', '>' yield a>b.
				if (payload instanceof Token) {
					final Token token = (Token) payload;
					switch (token.getType()) {
					case OslcQueryWhereClauseParser.BACKSLASH_ESC:
						b.append("\\");
						break;
					case OslcQueryWhereClauseParser.GT_ESC:
						b.append(">");
						break;
					// FIXME unescape other stuff here, such as \n, etc.
					default:
						b.append(token.getText());
						break;
					}
				}
			}
			result.setRawURI(b.toString());
		}
		return result;
	}

	@Override
	public OQValue visitLiteralValue(OslcQueryWhereClauseParser.LiteralValueContext ctx) {
		final Token start = ctx.getStart(); // only 1 value
		switch (start.getType()) {
		case OslcQueryWhereClauseParser.FALSE: {
			// false literal
			final OQBoolean bool = factory.createBoolean();
			bool.setValue(false);
			return bool;
		}
		case OslcQueryWhereClauseParser.TRUE: {
			// true literal
			final OQBoolean bool = factory.createBoolean();
			bool.setValue(true);
			return bool;
		}
		case OslcQueryWhereClauseParser.STRING:
			final OQStringValue strVal = factory.createStringValue();
			final String s = start.getText();
			// The whole token text is kept and only escaped quotes and backslashes are replaced.
			// For example, say \"hi\" becomes say "hi".
			strVal.setValue(s.replace("\\\"", "\"").replace("\\\\", "\\"));
			return strVal;
		default:
			// Other literal kinds go to the base visitor, which visits the children so their own
			// visit methods produce the value.
			return super.visitLiteralValue(ctx);
		}
	}

	@Override
	public OQValue visitDecimal(OslcQueryWhereClauseParser.DecimalContext ctx) {
		final OQDecimal result = factory.createDecimal();
		final StringBuilder b = new StringBuilder(10);
		final int size = ctx.getChildCount();
		for (int i = 0; i < size; i++) {
			b.append(ctx.getChild(i).getText());
		}
		// The child texts are joined before parsing, so the children '-', '12', '.5' give -12.5.
		// Text that BigDecimal cannot read throws NumberFormatException.
		BigDecimal value = new BigDecimal(b.toString());
		result.setValue(value);
		return result;
	}

	@Override
	public OQValue visitPrefixedName(OslcQueryWhereClauseParser.PrefixedNameContext ctx) {
		final OQPrefixedNameImpl pn = new OQPrefixedNameImpl();
		pn.setPrefix(visitPrefixedNameChars(ctx.prefix));
		pn.setName(visitPrefixedNameChars(ctx.name));
		return pn;
	}

	public void setFactory(OQWhereFactory factory) {
		this.factory = factory;
	}

	private String visitPrefixedNameChars(OslcQueryWhereClauseParser.CharsContext ctx) {
		// An absent prefix or name part is stored as null.
		if (ctx == null) {
			return null;
		}
		final StringBuilder b = new StringBuilder(32);
		final int size = ctx.getChildCount();
		for (int i = 0; i < size; i++) {
			b.append(ctx.getChild(i).getText());
		}
		return b.toString();
	}
}
