/*
 * Translates a parsed OSLC where clause into one PostgreSQL SELECT over model objects, together
 * with a positional argument list. The constructor writes the fixed select list, the joins and
 * `WHERE m.project_id = ? AND`, and it records the project id as the first argument. The visit
 * methods then append condition text to the same builder. Each placeholder's argument is added in
 * the same order as its `?` is written. In a comparison, the visitor sets the expected value type
 * before visiting the identifier. The identifier visit then sets the value visitor's JSON or PLAIN
 * mode, which decides the placeholder form used for the value. Callers read `getSqlQuery` and
 * `getArguments` after visiting.
 */
package fr.brarivan.perseus.server.oslc.query.sql;

import fr.brarivan.oslc.query.where.OQBoolean;
import fr.brarivan.oslc.query.where.OQComparisonOp;
import fr.brarivan.oslc.query.where.OQCompoundTerm;
import fr.brarivan.oslc.query.where.OQDecimal;
import fr.brarivan.oslc.query.where.OQIdentifierOrWildcard;
import fr.brarivan.oslc.query.where.OQLiteralValue;
import fr.brarivan.oslc.query.where.OQPrefixedName;
import fr.brarivan.oslc.query.where.OQScopedTerm;
import fr.brarivan.oslc.query.where.OQSimpleTerm;
import fr.brarivan.oslc.query.where.OQStringValue;
import fr.brarivan.oslc.query.where.OQTerm;
import fr.brarivan.oslc.query.where.OQTermComp;
import fr.brarivan.oslc.query.where.OQTermIn;
import fr.brarivan.oslc.query.where.OQUriRefEsc;
import fr.brarivan.oslc.query.where.OQValue;
import fr.brarivan.oslc.query.where.OQWhere;
import fr.brarivan.oslc.query.where.OQWildcard;
import fr.brarivan.oslc.query.where.util.OQWhereVisitor;
import fr.brarivan.perseus.server.oslc.api.IModelObjectUriParser;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.SqlParameterValue;

public class ToSQLOQWhereVisitor implements OQWhereVisitor<Void> {

  /**
   * Accumulates the SQL text; it is never cleared, so each instance builds exactly one query.
   */
  private final StringBuilder sb = new StringBuilder();

  private final IModelObjectUriParser moUriParser;

  /**
   * Store the project id so that we may use as default argument of the query.
   */
  private final String projectId;

  /**
   * Prefix-to-namespace table used to resolve prefixed names; it starts with built-in defaults and
   * may be extended or overridden by the caller.
   */
  private final Map<String, String> nsURIsByPrefix;

  /**
   * Converts OQ values into Java argument objects; its mode and expected type are changed by this
   * visitor as identifiers are visited, so it carries state from one term to the next.
   */
  private final ToSQLOQValueVisitor valueVisitor;

  /**
   * Positional JDBC arguments; entry N fills the (N+1)th `?` of the generated text, so additions
   * must follow the order in which placeholders are appended.
   */
  private final List<Object> arguments;

  /**
   * Describes the possible content type for a value, when appropriate.
   */
  public static enum ExpectedValueType {
    BOOLEAN, NUMERIC, INT, LONG, FLOAT, DOUBLE, URI, OTHER;
  }

  /**
   * Set for the duration of one comparison and reset to OTHER afterwards; it decides how prefixed
   * names and URI values are rendered.
   */
  private ToSQLOQWhereVisitor.ExpectedValueType expectedValueType = ExpectedValueType.OTHER;

  /**
   * Entries in `nsMapping` replace built-in entries with the same prefix, and a null mapping keeps
   * only the built-ins.
   */
  public ToSQLOQWhereVisitor(IModelObjectUriParser moUriParser, String projectId, Map<String, String> nsMapping) {
    this.moUriParser = Objects.requireNonNull(moUriParser);
    this.projectId = Objects.requireNonNull(projectId);
    this.arguments = new ArrayList<>();
    this.nsURIsByPrefix = new HashMap<>();
    this.nsURIsByPrefix.put("dcterms", "http://purl.org/dc/terms/");
    this.nsURIsByPrefix.put("foaf", "http://xmlns.com/foaf/0.1/");
    this.nsURIsByPrefix.put("owl", "http://www.w3.org/2002/07/owl#");
    this.nsURIsByPrefix.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    this.nsURIsByPrefix.put("xsd", "http://www.w3.org/2001/XMLSchema#");
    this.nsURIsByPrefix.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
    this.nsURIsByPrefix.put("ldp", "http://www.w3.org/ns/ldp#");
    this.nsURIsByPrefix.put("oslc", "http://open-services.net/ns/core#");
    this.nsURIsByPrefix.put("trs", "http://open-services.net/ns/core/trs#");
    this.nsURIsByPrefix.put("pers", "http://www.brarivan.fr/perseus#");
    this.nsURIsByPrefix.put("pers_mm", "http://www.brarivan.fr/perseus/mm#");
    if (nsMapping != null) {
      this.nsURIsByPrefix.putAll(nsMapping);
    }
    // The text ends in a dangling `AND`, so at least one term must be visited before the query is
    // usable.
    this.sb.append("SELECT mo.*, mc.name AS mc_name, moer.qname_ns_uri, moer.qname_local_part, er.uri AS er_uri, er.title AS er_title\n"
        + "FROM model_object mo\n" //
        + "INNER JOIN model m ON (mo.model_uid = m.uid)\n"
        + "INNER JOIN mclassifier mc ON (mo.metaclass_uid = mc.uid)\n"
        + "LEFT OUTER JOIN mo_ext_res moer ON (mo.uid = moer.object_uid AND mo.model_uid = moer.model_uid AND moer.status IN ('L', 'Q', 'S'))\n"
        + "LEFT OUTER JOIN ext_res er ON (moer.ext_res_id = er.uid and er.project_id = m.project_id)\n"
        + "WHERE m.project_id = ?\n" //
        + "AND\n");
    // Offset parameter count: 1st parameter (0-index) is the one above.
    this.valueVisitor = new ToSQLOQValueVisitor(moUriParser);
    // Added before any visit so that it lines up with the `m.project_id = ?` placeholder.
    this.addArgument(projectId);
  }

  public String getSqlQuery() {
    return sb.toString();
  }

  @Override
  public Void visit(OQBoolean oqBoolean) {
    // The mode was set when the identifier on the left side was visited; JSON mode casts the
    // parameter so it can be compared against a jsonb property.
    switch (valueVisitor.getMode()) {
      case JSON:
        sb.append("cast(? as jsonb)");
        break;
      case PLAIN:
        sb.append('?');
        break;
      default:
        throw new IllegalArgumentException(String.format("Unsupported value mode ", valueVisitor.getMode()));
    }
    this.addArgument(oqBoolean.accept(valueVisitor));
    return null;
  }

  /**
   * Simple terms are joined with plain `AND` and no parentheses are added, so `a=1 and b=2`
   * becomes `<a> = ? AND <b> = ?`; an empty term list appends nothing.
   */
  @Override
  public Void visit(OQCompoundTerm oqTerm) {
    boolean first = true;
    for (final OQSimpleTerm term : oqTerm.getSimpleTerms()) {
      if (!first) {
        sb.append(" AND ");
      }
      first = false;
      term.accept(this);
    }
    return null;
  }

  @Override
  public Void visit(OQDecimal oqDec) {
    // Same placeholder choice as for booleans; the value visitor converts the decimal using the
    // expected type set by the identifier.
    switch (valueVisitor.getMode()) {
      case JSON:
        sb.append("cast(? as jsonb)");
        break;
      case PLAIN:
        sb.append('?');
        break;
      default:
        throw new IllegalArgumentException(String.format("Unsupported value mode ", valueVisitor.getMode()));
    }
    this.addArgument(oqDec.accept(valueVisitor));
    return null;
  }

  /**
   * Produces no SQL and no argument.
   */
  @Override
  public Void visit(OQIdentifierOrWildcard oqIdWild) {
    return null;
  }

  @Override
  public Void visit(OQLiteralValue oqLitVal) {
    return null;
  }

  /**
   * The target depends on the resolved namespace URI, not on the prefix text, so a caller-supplied
   * prefix mapped to a built-in URI behaves the same as the built-in prefix.
   */
  @Override
  public Void visit(OQPrefixedName oqPN) {
    if (nsURIsByPrefix.containsKey(oqPN.getPrefix())) {
      final String nsURI = nsURIsByPrefix.get(oqPN.getPrefix());
      if ("http://www.brarivan.fr/perseus/mm#".equals(nsURI)) {
        // The name is embedded in a SQL string literal, so single quotes are doubled.
        switch (expectedValueType) {
          case URI:
            // For `pers_mm:owner=<uri>` this emits `mo.model_uid = ? AND mo.outgoing->'owner'`;
            // the model-id argument for this first `?` is added later by `visit(OQUriRefEsc)`,
            // immediately before the object-id argument, giving `... @> cast(? as jsonb)`.
            sb.append("mo.model_uid = ? AND mo.outgoing->'").append(oqPN.getName().replace("'", "''")).append('\'');
            break;
          case OTHER:
            // Non-URI values compare against the named entry of the `props` jsonb column.
            sb.append("mo.props->'").append(oqPN.getName().replace("'", "''")).append('\'');
            break;
          default:
            throw new IllegalArgumentException("Unsupported expected value type: " + expectedValueType);
        }
        // Tells the value visitor and the later value visit to produce jsonb-compatible
        // parameters.
        this.valueVisitor.setMode(ToSQLOQValueVisitor.ValueMode.JSON);
      } else if ("http://www.brarivan.fr/perseus#".equals(nsURI)) {
        if ("modelId".equals(oqPN.getName())) {
          sb.append("mo.model_uid");
          // This overrides the URI or OTHER type chosen by `visit(OQTermComp)`, so the value is
          // converted as a long for the integer column.
          setExpectedValueType(ExpectedValueType.LONG);
          this.valueVisitor.setMode(ToSQLOQValueVisitor.ValueMode.PLAIN);
        } else if ("metaclass".equals(oqPN.getName())) {
          throw new IllegalArgumentException(String.format(
              "Unsupported criterion: %s:%s, use dcterms:type=\"SomeType\" instead (replacing 'SomeType' with a valid type name, e.g. 'LogicalComponent')",
              oqPN.getPrefix(), oqPN.getName()));
        } else {
          throw new IllegalArgumentException(String.format("Unsupported criterion: %s:%s", oqPN.getPrefix(), oqPN.getName()));
        }
      } else {
        final String propertyURI = nsURI + oqPN.getName();
        switch (propertyURI) {
          case "http://purl.org/dc/terms/title":
          case "http://open-services.net/ns/core#label":
            sb.append("mo.name");
            break;
          case "http://purl.org/dc/terms/identifier":
            sb.append("mo.uid");
            break;
          case "http://purl.org/dc/terms/type":
            sb.append("mc.name");
            break;
          default:
            // Any other property becomes an existence test for an external-resource link recorded
            // under that qualified name. The operator and value are still appended after the
            // closing parenthesis by the caller.
            sb.append(
                "EXISTS (SELECT moer.uri FROM mo_ext_res moer INNER JOIN ext_res er ON (moer.ext_res_id = er.uid AND er.project_id = m.project_id AND moer.status IN ('L', 'Q', 'S'))\n"
                    + "WHERE moer.object_uid = mo.uid AND moer.qname_ns_uri=? AND moer.qname_local_part=?"); //$NON-NLS-1$
            sb.append(')');
            // These two arguments are added right after their placeholders, in the order namespace
            // URI, then local name.
            this.addArgument(nsURI);
            this.addArgument(oqPN.getName());
            break;
        }
        this.valueVisitor.setMode(ToSQLOQValueVisitor.ValueMode.PLAIN);
      }
      return null;
    }
    // Reached only when the prefix is absent from both the built-in and the caller-supplied
    // mappings.
    throw new IllegalArgumentException(
        String.format("Undefined prefix %s, define the URI associated with this prefix and pass it in the 'oslc.prefix' query parameter.", oqPN.getPrefix()));
  }

  /**
   * Scoped terms contribute no SQL here.
   */
  @Override
  public Void visit(OQScopedTerm oqTerm) {
    return null;
  }

  @Override
  public Void visit(OQSimpleTerm oqTerm) {
    return null;
  }

  @Override
  public Void visit(OQStringValue oqStringVal) {
    // Strings use the same placeholder rule as booleans and decimals.
    switch (valueVisitor.getMode()) {
      case JSON:
        sb.append("cast(? as jsonb)");
        break;
      case PLAIN:
        sb.append('?');
        break;
      default:
        throw new IllegalArgumentException(String.format("Unsupported value mode ", valueVisitor.getMode()));
    }
    this.addArgument(oqStringVal.accept(valueVisitor));
    return null;
  }

  @Override
  public Void visit(OQTerm oqTerm) {
    return null;
  }

  @Override
  public Void visit(OQTermComp oqTermComp) {
    // `*` stands for any outgoing link, so it is accepted only as `* = <uri>`.
    if (oqTermComp.getIdentifier() instanceof OQWildcard) {
      if (oqTermComp.getOperator() == OQComparisonOp.EQUAL && oqTermComp.getValue() instanceof OQUriRefEsc) {
        // The value visitor decides whether the URI identifies a model object, in which case it
        // returns an `IModelObjectID`; otherwise the returned value is used as an
        // external-resource URI.
        final Object value = oqTermComp.getValue().accept(valueVisitor);
        if (value instanceof IModelObjectID moid) {
          if (projectId.equals(moid.getProjectId())) {
            // The JSON path `$.*[*]` visits every element of every array under every key of
            // `outgoing`. The condition holds if any element equals the object id; the two
            // arguments follow placeholder order, model id then object id.
            sb.append("mo.model_uid = ? AND jsonb_path_exists(mo.outgoing, '$.*[*] ? (@ == $val)', jsonb_build_object('val', ?))");
            this.addArgument(moid.getModelId());
            this.addArgument(moid.getObjectId());
          } else {
            throw new IllegalArgumentException("Cannot query for artifacts in different Projects.");
          }
        } else {
          sb.append("EXISTS (\n") //
              .append("  SELECT moer.uid FROM mo_ext_res moer\n") //
              .append("    INNER JOIN ext_res er ON (moer.ext_res_id = er.uid AND er.project_id = m.project_id AND moer.status IN ('L', 'Q', 'S'))\n") //
              .append("  WHERE moer.object_uid = mo.uid\n") //
              .append("    AND er.uri = ?)");
          this.addArgument(value);
        }
      } else {
        throw new IllegalArgumentException("Wildcard in comparisons is only supported for *=<some_uri> syntax.");
      }
    } else {
      // make sure sub-terms are aware of the expected value type.
      setExpectedValueType(oqTermComp.getValue() instanceof OQUriRefEsc ? ExpectedValueType.URI : ExpectedValueType.OTHER);
      // This visit may change the value visitor's mode and the expected type, so the operator and
      // value switches below must run after it.
      oqTermComp.getIdentifier().accept(this);
      switch (oqTermComp.getOperator()) {
        case EQUAL:
          // Against jsonb, `@>` tests containment, so a URI value matches when the array held
          // under the property contains that object id.
          switch (valueVisitor.getMode()) {
            case JSON:
              if (expectedValueType == ExpectedValueType.URI) {
                // We are targeting a URI.
                sb.append(" @> ");
              } else {
                sb.append(" = ");
              }
              break;
            case PLAIN:
              sb.append(" = ");
              break;
            default:
              throw new IllegalArgumentException(String.format("Unsupported value mode ", valueVisitor.getMode()));
          }
          break;
        case GREATER_OR_EQUAL:
          sb.append(" >= ");
          break;
        case GREATER_THAN:
          sb.append(" > ");
          break;
        case LESS_OR_EQUAL:
          sb.append(" <= ");
          break;
        case LESS_THAN:
          sb.append(" < ");
          break;
        case NOT_EQUAL:
          // FIXME : do we need check for differences of URIs?
          sb.append(" <> ");
          break;
        default:
          throw new IllegalArgumentException(String.format("Unsupported comparison operator '%s'.", oqTermComp.getOperator()));
      }
      // Written after the operator, so its placeholder follows any placeholders written by the
      // identifier.
      oqTermComp.getValue().accept(this);
      // Reset expected value type
      expectedValueType = ExpectedValueType.OTHER;
    }

    return null;
  }

  @Override
  public Void visit(OQTermIn oqTermIn) {
    // `* in [...]` is accepted only when every listed value is a URI reference.
    if (oqTermIn.getIdentifier() instanceof OQWildcard) {
      if (oqTermIn.getValues().stream().allMatch(OQUriRefEsc.class::isInstance)) {
        this.visitWildcardInUriRefList(oqTermIn);
      } else {
        throw new IllegalArgumentException("Syntax '* in [...]' is only supported with a list of URI");
      }
    } else {
      // Non-wildcard identifiers must be prefixed names whose prefix is known; any other
      // identifier kind ends with IllegalStateException.
      final OQIdentifierOrWildcard idOrWild = oqTermIn.getIdentifier();
      if (idOrWild instanceof final OQPrefixedName pn) {
        if (nsURIsByPrefix.containsKey(pn.getPrefix())) {
          this.visitPrefixedNameIn(oqTermIn, pn);
        } else {
          throw new IllegalArgumentException(String.format("Undefined namespace prefix : '%s'", pn.getPrefix()));
        }
      } else {
        throw new IllegalStateException();
      }
    }
    return null;
  }

  private void visitWildcardInUriRefList(OQTermIn oqTermIn) {
    // Each URI is converted first, because the choice between model-object links and external
    // links depends on the converted types.
    List<?> values = oqTermIn.getValues().stream().map((value) -> value.accept(valueVisitor)).toList();
    if (values.stream().allMatch(IModelObjectID.class::isInstance)) {
      // Object ids are grouped by model id, and duplicate keys merge their lists. For example,
      // (5,"a"), (5,"b") and (7,"c") become {5:[a,b], 7:[c]}, which yields two ORed clauses with
      // arguments 5, [a,b], 7, [c].
      final Map<Long, List<String>> map = values.stream().map(IModelObjectID.class::cast)
          .collect(Collectors.toMap(IModelObjectID::getModelId, moid -> new ArrayList<>(List.of(moid.getObjectId())), (l1, l2) -> {
            l1.addAll(l2);
            return l1;
          }));
      if (map.size() == 1) {
        final Map.Entry<Long, List<String>> entry = map.entrySet().iterator().next();
        this.addArgument(entry.getKey());
        // The list is wrapped with VARCHAR type information for the JDBC layer. `??|` is how the
        // PostgreSQL JDBC driver writes the jsonb `?|` operator so that it is not read as a
        // placeholder; it tests whether any listed id occurs among the linked elements.
        this.addArgument(new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), entry.getValue()));
        this.sb.append("(mo.model_uid = ? AND jsonb_path_query_array(mo.outgoing, '$.*[*]') ??| ?)");

      } else {
        // Arguments are added inside the mapping lambda, in the same sequential order in which the
        // clause texts are joined, so placeholders and arguments stay aligned.
        sb.append(map.entrySet().stream().map(entry -> {
          this.addArgument(entry.getKey());
          this.addArgument(new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), entry.getValue()));
          return "(mo.model_uid = ? AND jsonb_path_query_array(mo.outgoing, '$.*[*]') ??| ?)";
        }).collect(Collectors.joining(" OR ", "(", ")")));
      }
    } else {
      // Only String results are kept; any other converted value is dropped from the external-URI
      // list.
      values = values.stream().filter(String.class::isInstance).toList();
      sb.append("EXISTS (\n") //
          .append("  SELECT moer.uid FROM mo_ext_res moer\n") //
          .append("    INNER JOIN ext_res er ON (moer.ext_res_id = er.uid AND er.project_id = m.project_id AND moer.status IN ('L', 'Q', 'S'))\n") //
          .append("  WHERE moer.object_uid = mo.uid\n") //
          .append("    AND er.uri = ANY (?))");
      this.addArgument(new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), values));
    }
  }

  private void visitPrefixedNameIn(OQTermIn oqTermIn, OQPrefixedName pn) {
    final String nsURI = nsURIsByPrefix.get(pn.getPrefix());
    if ("http://www.brarivan.fr/perseus/mm#".equals(nsURI)) {
      // Values that do not convert to model object ids are filtered out before grouping by model
      // id.
      final Map<Long, List<String>> values = oqTermIn.getValues().stream().map((value) -> value.accept(valueVisitor))
          .filter(IModelObjectID.class::isInstance).map(IModelObjectID.class::cast).collect(Collectors.toMap( //
              IModelObjectID::getModelId, //
              moid -> new ArrayList<>(List.of(moid.getObjectId())),
              (l1, l2) -> {
                l1.addAll(l2);
                return l1;
              }));
      // Covers both an empty list and a list in which no URI resolved to a model object.
      if (values.isEmpty()) {
        throw new IllegalArgumentException("Unsupported URLs or empty list.");
      }
      if (values.size() == 1) {
        final Map.Entry<Long, List<String>> entry = values.entrySet().iterator().next();
        this.addArgument(entry.getKey());
        this.addArgument(new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), entry.getValue()));
        // The property name is placed inside a SQL string literal, so its single quotes are
        // doubled.
        this.sb.append(String.format("(mo.model_uid = ? AND mo.outgoing->'%s' ??| ?)", pn.getName().replace("'", "''")));
      } else {
        sb.append(values.entrySet().stream().map(entry -> {
          this.addArgument(entry.getKey());
          this.addArgument(new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), entry.getValue()));
          return String.format("(mo.model_uid = ? AND mo.outgoing->'%s' ??| ?)", pn.getName().replace("'", "''"));
        }).collect(Collectors.joining(" OR ", "(", ")")));
      }
    } else {
      // For other namespaces, the object must have an external link recorded under this qualified
      // name whose resource URI is in the given list.
      sb.append("EXISTS (\n") //
          .append("  SELECT moer.uid FROM mo_ext_res moer\n") //
          .append("    INNER JOIN ext_res er ON (moer.ext_res_id = er.uid\n") //
          .append("      AND moer.qname_ns_uri = ?\n") //
          .append("      AND moer.qname_local_part = ?\n") //
          .append("      AND er.project_id = m.project_id AND moer.status IN ('L', 'Q', 'S'))\n") //
          .append("  WHERE moer.object_uid = mo.uid\n") //
          .append("    AND er.uri = ANY (?))");
      final List<Object> values = oqTermIn.getValues().stream().map((value) -> value.accept(valueVisitor)).toList();
      // Arguments follow the order of the placeholders above: namespace URI, local name, then the
      // URI list.
      this.addArgument(nsURI);
      this.addArgument(pn.getName());
      this.addArgument(new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), values));
    }
  }

  @Override
  public Void visit(OQUriRefEsc oqUriRefEsc) {
    // A URI is treated as a model-object reference only inside a comparison whose expected type is
    // URI.
    if (expectedValueType == ExpectedValueType.URI) {
      final Optional<IModelObjectID> optMoID = moUriParser.extractModelObjectIdFrom(oqUriRefEsc.getURI());
      if (optMoID.isPresent()) {
        final IModelObjectID moid = optMoID.get();
        if (moid.getProjectId().equals(this.projectId)) {
          this.addArgument(moid.getModelId());
          // The id is wrapped in double quotes so that the cast parameter is a JSON string,
          // matching the string elements stored in `outgoing`.
          this.addArgument('"' + moid.getObjectId() + '"');
          sb.append("cast(? as jsonb)");
        } else {
          throw new IllegalArgumentException("Cannot query for artifacts in different Projects.");
        }
      } else if (valueVisitor.getMode() == ToSQLOQValueVisitor.ValueMode.JSON) {
        throw new IllegalArgumentException(String.format("Unsupported URL for a metamodel reference: %s", oqUriRefEsc.getURI()));
      } else {
        this.addArgument(oqUriRefEsc.accept(valueVisitor));
        sb.append('?');
      }
    } else {
      // Outside a URI comparison, the value visitor's conversion is bound as a plain parameter.
      this.addArgument(oqUriRefEsc.accept(valueVisitor));
      sb.append('?');
    }
    return null;
  }

  @Override
  public Void visit(OQValue oqValue) {
    return null;
  }

  @Override
  public Void visit(OQWhere oqWhere) {
    return null;
  }

  @Override
  public Void visit(OQWildcard oqWild) {
    return null;
  }

  @Override
  public String toString() {
    // Newlines in the query are indented for readability, and the arguments are listed one per
    // line.
    return String.format("query: %s\narguments: [%s]", //
        sb.toString().replaceAll("\\n", "\n  "), //
        this.arguments.stream().map(Object::toString).collect(Collectors.joining(",\n")));
  }

  /**
   * The view is read-only but not a copy, so it reflects arguments added after it is obtained.
   */
  public List<Object> getArguments() {
    return Collections.unmodifiableList(this.arguments);
  }

  /**
   * Each call must correspond to exactly one `?` already written or about to be written at the
   * matching position.
   */
  protected void addArgument(Object arg) {
    this.arguments.add(arg);
  }

  /**
   * Keeps this visitor's expected type and the value visitor's expected type in sync; a null type
   * is rejected.
   */
  private void setExpectedValueType(ToSQLOQWhereVisitor.ExpectedValueType expectedValueType) {
    this.expectedValueType = Objects.requireNonNull(expectedValueType);
    this.valueVisitor.setExpectedValueType(expectedValueType);
  }

}
