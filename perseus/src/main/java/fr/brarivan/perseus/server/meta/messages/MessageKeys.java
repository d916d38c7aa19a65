/*
 * Constant property keys for looking up message texts about metamodel registration: missing
 * metamodels, metaclasses, super-metaclasses or data types, wrong attribute, reference or opposite
 * types, illegal classifiers or structural features, and successful registration.
 */
package fr.brarivan.perseus.server.meta.messages;

/**
 * Keys for the messages, related to Meta-Model Repository.
 */
public final class MessageKeys {

	// property keys
	public static final String MISSING_METAMODEL = "missing.mm";

	public static final String MISSING_METACLASS = "missing.metaclass";

	public static final String MISSING_SUPER_METACLASS = "missing.super.metaclass";

	public static final String MISSING_DATATYPE = "missing.datatype";

	public static final String WRONG_ATT_TYPE = "wrong.att.type";

	public static final String WRONG_REF_TYPE = "wrong.ref.type";

	public static final String WRONG_OPPOSITE_REF = "wrong.opposite.ref";

	public static final String REGISTRATION_METAMODELS_OK = "registration.metamodels.ok";

	public static final String ILLEGAL_CLASSIFIER = "illegal.classifier";

	public static final String ILLEGAL_SF = "illegal.sf";

}
