/*
 * Converts OSLC where-clause values into Java objects for use as SQL arguments or SQL text. Two
 * settings steer the result. The value mode, PLAIN or JSON, decides how booleans and strings come
 * out. The expected value type, taken from the where visitor, decides which numeric type a decimal
 * becomes. Both settings have setters, so one instance can be retargeted between terms. URI
 * references that the parser recognises as model-object URIs become model-object IDs, and any
 * other URI is passed on as its string form.
 */
package fr.brarivan.perseus.server.oslc.query.sql;

import fr.brarivan.oslc.query.where.OQBoolean;
import fr.brarivan.oslc.query.where.OQDecimal;
import fr.brarivan.oslc.query.where.OQLiteralValue;
import fr.brarivan.oslc.query.where.OQPrefixedName;
import fr.brarivan.oslc.query.where.OQStringValue;
import fr.brarivan.oslc.query.where.OQUriRefEsc;
import fr.brarivan.oslc.query.where.OQValue;
import fr.brarivan.oslc.query.where.util.OQValueVisitor;
import fr.brarivan.perseus.server.oslc.api.IModelObjectUriParser;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public class ToSQLOQValueVisitor implements OQValueVisitor<Object> {

    /**
     * PLAIN yields native values and strips the quotes from strings; JSON yields booleans as text
     * and keeps strings with their quotes.
     */
    public static enum ValueMode {
        PLAIN,
        JSON
    }

    private final IModelObjectUriParser moUriParser;
    private ValueMode mode;
    private ToSQLOQWhereVisitor.ExpectedValueType expectedValueType;

    public ToSQLOQValueVisitor(IModelObjectUriParser moUriParser) {
        // Starts in PLAIN mode with type OTHER, so decimals fall to the string branch until a more
        // specific type is set.
        this(moUriParser, ValueMode.PLAIN, ToSQLOQWhereVisitor.ExpectedValueType.OTHER);
    }

    public ToSQLOQValueVisitor(IModelObjectUriParser moUriParser, ValueMode mode, ToSQLOQWhereVisitor.ExpectedValueType expectedValueType) {
        this.moUriParser = Objects.requireNonNull(moUriParser);
        this.mode = Objects.requireNonNull(mode);
        this.expectedValueType = Objects.requireNonNull(expectedValueType);
    }

    public ValueMode getMode() {
        return mode;
    }

    public void setMode(ValueMode mode) {
        this.mode = Objects.requireNonNull(mode);
    }

    public ToSQLOQWhereVisitor.ExpectedValueType getExpectedValueType() {
        return expectedValueType;
    }

    public void setExpectedValueType(ToSQLOQWhereVisitor.ExpectedValueType expectedValueType) {
        this.expectedValueType = Objects.requireNonNull(expectedValueType);
    }

    public Object visit(OQBoolean oqBoolean) {
        switch (mode) {
            case JSON:
                // In JSON mode true becomes the text "true" rather than a Boolean object.
                return Boolean.valueOf(oqBoolean.getValue()).toString();
            case PLAIN:
                return oqBoolean.getValue();
            default:
                throw new IllegalStateException("Unsupported value mode " + mode);
        }
    }

    public Object visit(OQDecimal oqDec) {
        switch (expectedValueType) {
            case INT:
                // stripTrailingZeros keeps the numeric value, so the fraction is still truncated,
                // e.g. 3.70 gives 3; a value beyond int range keeps only its low-order 32 bits.
                return oqDec.getValue().stripTrailingZeros().intValue();
            case LONG:
                return oqDec.getValue().stripTrailingZeros().longValue();
            case FLOAT:
                return oqDec.getValue().stripTrailingZeros().floatValue();
            case DOUBLE:
                return oqDec.getValue().stripTrailingZeros().doubleValue();
            case BOOLEAN:
                // A number given where a boolean is expected is rejected rather than coerced.
                throw new IllegalArgumentException(String.format("Expected boolean value but found numeric value %f instead", oqDec.getValue().stripTrailingZeros()));
            case NUMERIC:
                // NUMERIC keeps the exact BigDecimal, including its original scale, e.g. 2.50
                // stays 2.50.
                return oqDec.getValue();
            default:
                // A scale of zero or less after stripping means a whole number, e.g. 5.00 becomes
                // 5 and prints as "5", while 2.50 becomes 2.5 and prints in plain form as "2.5".
                if (oqDec.getValue().stripTrailingZeros().scale() <= 0) {
                    return String.format("%d", oqDec.getValue().stripTrailingZeros().longValue());
                } else {
                    return oqDec.getValue().stripTrailingZeros().toPlainString();
                }
        }
    }

    public Object visit(OQStringValue oqStringVal) {
        String value = oqStringVal.getValue();
        switch (mode) {
            case JSON:
                // JSON mode keeps the string exactly as parsed, including its surrounding quotes.
                return String.format("%s", value);
            case PLAIN:
                // drop the surrounding quotes
                return String.format("%s", value.substring(1, value.length() - 1));
            default:
                throw new IllegalStateException("Unsupported value mode " + mode);
        }
    }

    public Object visit(OQLiteralValue oqLitVal) {
        return null;
    }

    public Object visit(OQPrefixedName oqPN) {
        return null;
    }

    public Object visit(OQUriRefEsc oqUriRefEsc) {
        URI uri = oqUriRefEsc.getURI();
        // Only URIs that the parser maps to a model object become IDs; the fallback keeps every
        // other URI usable as plain text.
        Optional<IModelObjectID> optMoID = moUriParser.extractModelObjectIdFrom(uri);
        if (optMoID.isPresent()) {
            return optMoID.get();
        } else {
            return oqUriRefEsc.getURI().toString();
        }
    }

    public Object visit(OQValue oqValue) {
        return null;
    }
}
