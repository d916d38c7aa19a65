/*
 * Walks an OSLC where-clause parse tree and builds the matching compound term with its simple
 * terms. Two stacks carry state between visits: the compound term being filled and the simple term
 * being built. Through them, helper visits can set the current term's identifier or values without
 * extra parameters. Each term visitor pushes its new term, fills it through the value producer,
 * appends it to the current compound term, then pops it.
 */
package fr.brarivan.perseus.server.oslc.query;

import fr.brarivan.oslc.query.where.OQComparisonOp;
import fr.brarivan.oslc.query.where.OQCompoundTerm;
import fr.brarivan.oslc.query.where.OQPrefixedName;
import fr.brarivan.oslc.query.where.OQSimpleTerm;
import fr.brarivan.oslc.query.where.OQTermComp;
import fr.brarivan.oslc.query.where.OQTermIn;
import fr.brarivan.oslc.query.where.OQValue;
import fr.brarivan.oslc.query.where.OQWhereFactory;
import fr.brarivan.oslc.query.where.OslcQueryWhereClauseBaseVisitor;
import fr.brarivan.oslc.query.where.OslcQueryWhereClauseParser;
import fr.brarivan.perseus.server.oslc.query.impl.OQValueProducer;

import java.util.ArrayDeque;
import java.util.Deque;

import org.antlr.v4.runtime.Token;
import org.springframework.beans.factory.annotation.Autowired;

public class OQPredicateProducer extends OslcQueryWhereClauseBaseVisitor<Void> {

	@Autowired
	private OQValueProducer valueProducer;

	@Autowired
	private OQWhereFactory factory;

	/**
	 * The tail holds the term under construction. visitPropertyName and visitIn_val write to it,
	 * so they only work while a term visitor has pushed one.
	 */
	private Deque<OQSimpleTerm> simpleTerms = new ArrayDeque<>();

	private Deque<OQCompoundTerm> compoundTerms = new ArrayDeque<>();

	@Override
	public Void visitCompound_term(OslcQueryWhereClauseParser.Compound_termContext ctx) {
		final OQCompoundTerm oqCompoundTerm = factory.createCompoundTerm();
		compoundTerms.addLast(oqCompoundTerm);
		for (OslcQueryWhereClauseParser.Simple_termContext simpleTermCtx : ctx.simple_term()) {
			visitSimple_term(simpleTermCtx); // will be added after complete traversal, in the correct order.
		}
		return null;
	}

	@Override
	public Void visitIn_term(OslcQueryWhereClauseParser.In_termContext ctx) {
		final OQTermIn inTerm = factory.createTermIn();
		simpleTerms.addLast(inTerm);
		try {
			visitPropertyName(ctx.identifier_wc());
			visitIn_val(ctx.in_val());
			// The term joins the compound only after its identifier and values are set, so a step
			// that throws leaves it out. getLast throws NoSuchElementException if no compound term
			// was visited first.
			compoundTerms.getLast().getSimpleTerms().add(inTerm);
		} finally {
			// Popping in finally keeps the stack balanced even when a value fails to parse.
			simpleTerms.removeLast();
		}
		return null;
	}

	@Override
	public Void visitComp_term(OslcQueryWhereClauseParser.Comp_termContext ctx) {
		final OQTermComp compTerm = factory.createTermComp();
		simpleTerms.addLast(compTerm);
		try {
			visitPropertyName(ctx.identifier_wc());
			compTerm.setOperator(OQComparisonOp.fromQueryStringOp(ctx.operator.getText()));
			final OQValue oqValue = valueProducer.visitValue(ctx.value());
			compTerm.setValue(oqValue);
			compoundTerms.getLast().getSimpleTerms().add(compTerm);
		} finally {
			simpleTerms.removeLast();
		}
		return null;
	}

	@Override
	public Void visitScoped_term(OslcQueryWhereClauseParser.Scoped_termContext ctx) {
		throw new IllegalArgumentException("Support for Scoped terms in OSLC queries is not implemented yet.");
	}

	private void visitPropertyName(OslcQueryWhereClauseParser.Identifier_wcContext ctx) {
		final Token start = ctx.getStart();
		// Only the first token is checked. A wildcard maps to the factory's wildcard, and anything
		// else is parsed as an identifier that must come back as a prefixed name, or the cast
		// fails.
		if (start.getType() == OslcQueryWhereClauseParser.WILDCARD) {
			simpleTerms.getLast().setIdentifier(factory.createWildcard());
		} else {
			final OQPrefixedName value = (OQPrefixedName) valueProducer.visitIdentifier(ctx.identifier());
			simpleTerms.getLast().setIdentifier(value);
		}
	}

	@Override
	public Void visitIn_val(OslcQueryWhereClauseParser.In_valContext ctx) {
		// The cast holds because visitIn_term pushes an in-term just before calling this. Values
		// are appended in source order.
		final OQTermIn termIn = (OQTermIn) simpleTerms.getLast();
		for (OslcQueryWhereClauseParser.ValueContext valueCtx : ctx.value()) {
			final OQValue oqValue = valueProducer.visitValue(valueCtx);
			termIn.addValue(oqValue);
		}
		return null;
	}

	public OQCompoundTerm getCompoundTerm() {
		// Nothing here clears the deque, so this returns the earliest compound term the instance
		// built. getFirst throws NoSuchElementException if none was built.
		return compoundTerms.getFirst();
	}

	public void setValueProducer(OQValueProducer valueProducer) {
		this.valueProducer = valueProducer;
	}

	public void setFactory(OQWhereFactory factory) {
		this.factory = factory;
	}
}
