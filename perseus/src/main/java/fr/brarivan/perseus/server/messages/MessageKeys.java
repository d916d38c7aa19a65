/*
 * Declares string constants that name message keys for the outcomes and problems the server
 * reports. They fall into loose groups: model checks, publication, model creation, transactions
 * and jobs.
 */
package fr.brarivan.perseus.server.messages;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that reads it,
 * and changing a value means recompiling those classes too.
 */
public final class MessageKeys {
  
  public static final String GENERIC_PROBLEM = "generic.problem";
  /**
   * The value, not the constant name, is the key text, and the two can differ: this one is
   * "missing.mm" while MISSING_MM_FOR_REF spells "metamodel" out, so search by value when tracing
   * a key.
   */
  public static final String MISSING_METAMODEL = "missing.mm";
  public static final String MISSING_PREFIX = "missing.prefix";
  public static final String MISSING_METACLASS = "missing.metaclass";
  public static final String MISSING_MREF = "missing.mref";
  public static final String UNKNOWN_ATT = "unknown.att";
  public static final String UNKNOWN_REF = "unknown.ref";
  public static final String REF_CONT_UNARY_MANY = "ref.cont.unary.many";
  public static final String REF_UNARY_MANY = "ref.unary.many";
  public static final String ATT_UNARY_MANY = "att.unary.many";
  public static final String PUBLICATION_UPDATED_MODEL = "publication.updated.model";
  public static final String PUBLICATION_DELETED_MODEL = "publication.deleted.model";
  public static final String PUBLICATION_MODELS_OK = "publication.models.ok";
  public static final String CREATE_MODEL_OK = "create.model.ok";
  public static final String CREATE_MODEL_DESCRIPTION = "create.model.description";
  public static final String MISSING_MM_FOR_REF = "missing.metamodel.for.ref";
  public static final String DUPLICATE_METAMODEL = "duplicate.metamodel";
  public static final String INVALID_PUBLICATION = "invalid.publication";
  public static final String TRANSACTION_NOT_FOUND = "transaction.not.found";
  public static final String TRANSACTION_WRITE_ERROR = "transaction.write.error";
  /**
   * The success names put the verb first, but their values put "transaction" first, as the error
   * keys beside them do.
   */
  public static final String OPEN_TRANSACTION_OK = "transaction.open.ok";
  public static final String TRANSACTION_OPEN_ERROR = "transaction.open.error";
  public static final String WRITE_TRANSACTION_OK = "transaction.write.ok";
  public static final String CLOSE_TRANSACTION_OK = "transaction.close.ok";
  public static final String CANCEL_TRANSACTION_OK = "transaction.cancel.ok";
  public static final String TRANSACTION_UNSUPPORTED_TYPE = "transaction.unsupported.type";
  public static final String TRANSACTION_INSUFFICIENT_PRIVILEGES = "transaction.insufficient.privileges";
  public static final String NO_JOB_INACTIVE_USER = "no.job.inactive.user";
  public static final String JOB_NOT_FOUND = "job.not.found";

}
