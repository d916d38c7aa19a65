// Stand-in for the matching library's Elasticsearch date value (not served by any registry).
package com.basistech.rni.es;

import com.basistech.rni.match.date.DateSpec;
import com.basistech.rni.match.date.DateSpecBuilder;

/** A date built from day, month and year. */
public class Date {
    private final DateSpec spec;

    private Date(DateSpec spec) {
        this.spec = spec;
    }

    /** The date as yyyy-MM-dd text. */
    public String dataToString() {
        return spec.dataToString();
    }

    /** Builds a {@link Date}. */
    public static class Builder {
        private final DateSpecBuilder spec = new DateSpecBuilder();

        public Builder day(int day) {
            spec.day(day);
            return this;
        }

        public Builder month(int month) {
            spec.month(month);
            return this;
        }

        public Builder year(int year) {
            spec.year(year);
            return this;
        }

        public Date build() {
            return new Date(spec.build());
        }
    }
}
