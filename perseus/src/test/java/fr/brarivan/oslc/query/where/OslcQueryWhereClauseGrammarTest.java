/*
 * Tests the ANTLR lexer and parser for oslc.where text directly, with no server. One helper parses
 * a string into a tree and another lexes it into raw token type numbers. The tests walk the
 * contexts from where through compound_term and simple_term down to a comp_term, an in_term or a
 * scoped_term. They check token texts, syntax error counts and the numeric token types.
 */
package fr.brarivan.oslc.query.where;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.junit.jupiter.api.Test;

/**
 * The oslc.where grammar: the shape of the parse tree the OSLC query visitors walk, and the token types they compare
 * by number.
 */
class OslcQueryWhereClauseGrammarTest {

	/**
	 * Each call builds a fresh lexer, token stream and parser. The error count belongs to that
	 * parser, so each parser serves one parse.
	 */
	private static OslcQueryWhereClauseParser parser(String where) {
		return new OslcQueryWhereClauseParser(
				new CommonTokenStream(new OslcQueryWhereClauseLexer(CharStreams.fromString(where))));
	}

	/**
	 * getAllTokens lexes the whole text with no parser. The expected lists show that the spaces
	 * between words give no token.
	 */
	private static List<Integer> tokenTypes(String text) {
		return new OslcQueryWhereClauseLexer(CharStreams.fromString(text)).getAllTokens().stream().map(Token::getType)
				.toList();
	}

	@Test
	void compoundTermsHoldTheirComparisonsAndInTerms() {
		// Once the Java escapes are removed, the first term compares against "a \"b\"", a string
		// with escaped quotes. Three simple terms are joined by "and".
		OslcQueryWhereClauseParser parser = parser("dcterms:title=\"a \\\"b\\\"\" and oslc:rank in [1, -2.5, true] and *=<http://x/y>");
		OslcQueryWhereClauseParser.WhereContext where = parser.where();

		assertThat(parser.getNumberOfSyntaxErrors()).isZero();
		List<OslcQueryWhereClauseParser.Simple_termContext> terms = where.compound_term().simple_term();
		assertThat(terms).hasSize(3);

		OslcQueryWhereClauseParser.Comp_termContext comp = terms.get(0).term().comp_term();
		assertThat(comp.operator.getText()).isEqualTo("=");
		assertThat(comp.identifier_wc().identifier().prefixedName().prefix.getText()).isEqualTo("dcterms");
		assertThat(comp.identifier_wc().identifier().prefixedName().name.getText()).isEqualTo("title");
		// The literal's first token is the whole quoted string with its backslashes kept, so the
		// escaped quotes do not end it.
		assertThat(comp.value().literalValue().getStart().getText()).isEqualTo("\"a \\\"b\\\"\"");

		OslcQueryWhereClauseParser.In_termContext in = terms.get(1).term().in_term();
		assertThat(in.in_val().value()).extracting(v -> v.getText()).containsExactly("1", "-2.5", "true");
		// Entry 1 is -2.5. Its minus sign and fraction make it parse as a decimal literal.
		assertThat(in.in_val().value(1).literalValue().decimal()).isNotNull();

		OslcQueryWhereClauseParser.Comp_termContext wildcard = terms.get(2).term().comp_term();
		// The wildcard "*" lexes as type 21, the same number the last test checks.
		assertThat(wildcard.identifier_wc().getStart().getType()).isEqualTo(21);
		assertThat(wildcard.value().uriRefEsc().getText()).isEqualTo("<http://x/y>");
	}

	@Test
	void operatorsScopedTermsAndKeywordsAsNames() {
		// The operators are written with no spaces around them. "ex:size<=3" must give the single
		// operator "<=", not "<" followed by "=".
		for (String op : List.of("=", "!=", "<", ">", "<=", ">=")) {
			OslcQueryWhereClauseParser parser = parser("ex:size" + op + "3");
			assertThat(parser.where().compound_term().simple_term(0).term().comp_term().operator.getText()).isEqualTo(op);
			assertThat(parser.getNumberOfSyntaxErrors()).isZero();
		}
		// "in" also serves as a local name in ex:in. The braces make a scoped term holding one
		// nested comparison, and the language tag after the string parses without error.
		OslcQueryWhereClauseParser parser = parser("ex:in in [<u>] and ex:owner{foaf:name=\"x\"@en}");
		OslcQueryWhereClauseParser.WhereContext where = parser.where();
		assertThat(parser.getNumberOfSyntaxErrors()).isZero();
		assertThat(where.compound_term().simple_term(0).term().in_term().identifier_wc().getText()).isEqualTo("ex:in");
		assertThat(where.compound_term().simple_term(1).scoped_term().compound_term().simple_term()).hasSize(1);

		OslcQueryWhereClauseParser broken = parser("ex:a = = 1");
		// Removing the listeners silences ANTLR's console report. The parser still counts the
		// error.
		broken.removeErrorListeners();
		broken.where();
		assertThat(broken.getNumberOfSyntaxErrors()).isPositive();
	}

	@Test
	void tokenTypesComparedByNumberInTheQueryVisitors() {
		// 2: escaped backslash and 20: escaped '>' inside a URI; 7 false; 19 true; 21 wildcard; 24 string
		assertThat(tokenTypes("\\\\")).containsExactly(2);
		assertThat(tokenTypes("\\>")).containsExactly(20);
		assertThat(tokenTypes("false true * \"s\"")).containsExactly(7, 19, 21, 24);
		// Inside angle brackets, the escaped '>' and the escaped backslash keep their own types
		// between NAME tokens. The reference therefore ends only at the last, unescaped '>'.
		assertThat(tokenTypes("<a\\>b\\\\>")).containsExactly(OslcQueryWhereClauseLexer.LT, OslcQueryWhereClauseLexer.NAME,
				20, OslcQueryWhereClauseLexer.NAME, 2, OslcQueryWhereClauseLexer.GT);
	}

}
