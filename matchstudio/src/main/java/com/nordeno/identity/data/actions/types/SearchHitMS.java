package com.nordeno.identity.data.actions.types;

import java.util.Map;

/**
 * One hit of a _search response; _explanation is present only when explain was asked for.
 */
public class SearchHitMS {

    public String _index;
    public String _id;
    public float _score;
    public Map<String, Object> _source;
    public SearchHitExplanationMS _explanation;
}
