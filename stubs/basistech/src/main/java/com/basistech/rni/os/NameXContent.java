// Stand-in for the matching library's OpenSearch name writer (not served by any registry).
package com.basistech.rni.os;

import com.basistech.rni.match.Name;
import com.basistech.util.NEConstants;
import java.io.IOException;
import org.opensearch.core.xcontent.XContentBuilder;

/** Writes a name as the object {"data": ..., "entityType": "PERSON"}. */
public final class NameXContent {
    private NameXContent() {
    }

    public static XContentBuilder addNameToBuilder(XContentBuilder builder, Name name) throws IOException {
        return builder.startObject()
            .field("data", name.getData())
            .field("entityType", NEConstants.toString(name.getEntityType()))
            .endObject();
    }
}
