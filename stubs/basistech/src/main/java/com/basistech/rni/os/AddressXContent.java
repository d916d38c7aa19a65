// Stand-in for the matching library's OpenSearch address writer (not served by any registry).
package com.basistech.rni.os;

import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import java.io.IOException;
import java.util.Map;
import org.opensearch.core.xcontent.XContentBuilder;

/** Writes an address as an object keyed by address field name, e.g. {"road": ..., "city": ...}. */
public final class AddressXContent {
    private AddressXContent() {
    }

    public static XContentBuilder addAddressToBuilder(XContentBuilder builder, AddressSpec address) throws IOException {
        builder.startObject();
        for (Map.Entry<AddressField, String> part : address.getFields().entrySet()) {
            builder.field(part.getKey().getName(), part.getValue());
        }
        return builder.endObject();
    }
}
