/*
 * Grammar of the value of an OSLC query "oslc.where" parameter (OSLC Core query syntax).
 * The listener and visitor are kept in src/main/java; only the parser and lexer are generated. The rule contexts
 * extend OslcQueryWhereClauseRuleContext (src/main/java), which hands them to the visitor's visit methods.
 * The token types of BACKSLASH_ESC (2), FALSE (7), TRUE (19), GT_ESC (20), WILDCARD (21) and STRING (24) are
 * compared by number by the visitors of the OSLC query: the lexer rules keep this order.
 */
grammar OslcQueryWhereClause;

options { contextSuperClass = OslcQueryWhereClauseRuleContext; }

where
	: compound_term EOF
	;

compound_term
	: simple_term (AND simple_term)*
	;

simple_term
	: term
	| scoped_term
	;

term
	: comp_term
	| in_term
	;

comp_term
	: identifier_wc operator=(EQ | NE | LT | GT | LE | GE) value
	;

in_term
	: identifier_wc IN in_val
	;

scoped_term
	: identifier_wc LBRACE compound_term RBRACE
	;

identifier_wc
	: identifier
	| WILDCARD
	;

identifier
	: prefixedName
	;

in_val
	: LBRACKET value (COMMA value)* RBRACKET
	;

value
	: uriRefEsc
	| literalValue
	;

// everything between the angle brackets; '\\' and '\>' come as BACKSLASH_ESC and GT_ESC
uriRefEsc
	: LT (~GT)* GT
	;

literalValue
	: TRUE
	| FALSE
	| decimal
	| STRING (LANGTAG | DATATYPE prefixedName)?
	;

prefixedName
	: prefix=chars? COLON name=chars?
	;

chars
	: NAME
	| NUMBER
	| AND
	| IN
	| TRUE
	| FALSE
	;

decimal
	: (PLUS | MINUS)? NUMBER
	;

AND : 'and' ;
BACKSLASH_ESC : '\\\\' ;
COLON : ':' ;
COMMA : ',' ;
DATATYPE : '^^' ;
EQ : '=' ;
FALSE : 'false' ;
GE : '>=' ;
GT : '>' ;
IN : 'in' ;
LANGTAG : '@' [a-zA-Z]+ ('-' [a-zA-Z0-9]+)* ;
LBRACE : '{' ;
LBRACKET : '[' ;
LE : '<=' ;
LT : '<' ;
MINUS : '-' ;
NE : '!=' ;
PLUS : '+' ;
TRUE : 'true' ;
GT_ESC : '\\>' ;
WILDCARD : '*' ;
RBRACE : '}' ;
RBRACKET : ']' ;
STRING : '"' ('\\"' | '\\\\' | ~["\\])* '"' ;
NUMBER : [0-9]+ ('.' [0-9]+)? | '.' [0-9]+ ;
NAME : [\p{L}\p{N}_] [\p{L}\p{N}_.\-]* ;
WS : [ \t\r\n]+ -> skip ;
OTHER : . ;
