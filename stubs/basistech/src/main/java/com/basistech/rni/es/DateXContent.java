// Stand-in for the matching library's Elasticsearch date writer (not served by any registry).
package com.basistech.rni.es;

import com.basistech.rni.match.date.DateSpec;
import java.io.IOException;
import java.util.List;
import org.elasticsearch.xcontent.XContentBuilder;

/** Writes a date as the object {"data": "yyyy-MM-dd"}, and a list of dates as an array of them. */
public final class DateXContent {
    private DateXContent() {
    }

    public static XContentBuilder addDateToBuilder(XContentBuilder builder, DateSpec date) throws IOException {
        return builder.startObject().field("data", date.dataToString()).endObject();
    }

    public static XContentBuilder addDateToBuilder(XContentBuilder builder, Date date) throws IOException {
        return builder.startObject().field("data", date.dataToString()).endObject();
    }

    public static XContentBuilder addDateToBuilder(XContentBuilder builder, List<Date> dates) throws IOException {
        builder.startArray();
        for (Date date : dates) {
            addDateToBuilder(builder, date);
        }
        return builder.endArray();
    }
}
