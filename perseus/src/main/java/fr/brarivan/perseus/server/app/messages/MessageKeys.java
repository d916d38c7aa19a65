package fr.brarivan.perseus.server.app.messages;

/**
 * <b>Suite de constantes qui repr√©sentent les clef du fichier de composants.</b><br>
 * <br>
 * 
 *
 */
public final class MessageKeys {

	/**
	 * Nom du view de l ecran.
	 */
	public static final String EXPLORER_VIEW_LABEL = "explorer.view.label";

	/**
	 * Message de drop non accepte.
	 */
	public static final String EXPLORER_DROP_UNSUPPORTED = "explorer.drop.unsupported";

	/**
	 * Message de succes de l'update.
	 */
	public static final String PROPS_UPDATE_MSG = "props.update.msg";

	/**
	 * Nom du formulaire
	 */
	public static final String PROPS_FORM_LBL = "props.form.label";

	/**
	 * Nom de l'onglet GÃ©nÃ©ral (properties)
	 */
	public static final String PROPS_PAGE_LBL = "props.page.label";

	/**
	 * Nom du qroupe
	 */
	public static final String PROPS_GROUP_MO_LBL = "props.group.mo.label";

	/**
	 * Nom du qroupe Description de modele
	 */
	public static final String PROPS_GROUP_MDL_LBL = "props.group.mdl.label";

	/**
	 * Nom du champ
	 */
	public static final String PROPS_GROUP_MDL_LBL_NAME = "props.group.mdl.label.name";

	/**
	 * Nom de champ creation
	 */
	public static final String PROPS_GROUP_MDL_LBL_CREATION = "props.group.mdl.label.creationDate";

	/**
	 * Nom du champ
	 */
	public static final String PROPS_GROUP_MDL_LBL_UPDATE = "props.group.mdl.label.lastUpdate";

	/**
	 * Nom du formulaire
	 */
	public static final String SB_FORM_LBL = "sb.form.label";

	/**
	 * Key of the label used for an object that cannot be resolved.
	 */
	public static final String UNKNOWN_OBJECT_NAME = "unknown.object.name";

	public static final String UNKNOWN_OBJECT_DESC = "unknown.object.desc";
	/**
	 * Key of the name shown in a model summary when the model cannot be found in the repository.
	 */
	public static final String UNKNOWN_MODEL_NAME = "unknown.model.name";

	/**
	 * Key of the description shown in a model summary when the model cannot be found in the
	 * repository.
	 */
	public static final String UNKNOWN_MODEL_DESC = "unknown.model.desc";
}
