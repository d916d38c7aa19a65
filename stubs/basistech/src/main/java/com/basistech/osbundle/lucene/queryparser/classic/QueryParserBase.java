// Stand-in for the relocated Lucene query parser; it hands on to org.apache.lucene.queryparser.classic.
package com.basistech.osbundle.lucene.queryparser.classic;

/** Gives {@code escape(String)} of the real Lucene class under the relocated name. */
public abstract class QueryParserBase extends org.apache.lucene.queryparser.classic.QueryParserBase {
    protected QueryParserBase() {
    }
}
