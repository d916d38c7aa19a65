package ObtaNex.mobileExtension;

import ObtaNex.core.Action;
import ObtaNex.core.ViewElement;

import java.util.List;

/**
 * {@link Action} with a {@link MobileActionType}.
 * Extension of the {@link Action} class.
 *
 */
public class MobileAction extends Action {

	/**
	 * Always assigned by the constructor, so it is null only if set to null through the setter.
	 */
	private MobileActionType mobileActionType = null;

	/**
	 * Constructor for the {@link MobileAction} class.
	 * 
	 * @param id element ID
	 * @param name element name
	 * @param mobileActionTypeStr type string of the mobile action, e.g. ext:CameraAction
	 * @param interId ID of the following {@link InteractionFlowExpression}
	 * @param expressionStr String representation of the containing {@OCL} expression
	 * @param parentElement {@link ViewElement} containing this {@link MobileAction}
	 * @param childElements list of contained {@link ViewElement}s
	 */
	public MobileAction(String id, String name, String mobileActionTypeStr, int interId,
			String expressionStr, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, expressionStr, parentElement, childElements);
		
		// A switch on a String throws NullPointerException when mobileActionTypeStr is null, so
		// callers must pass a non-null type string.
		switch (mobileActionTypeStr){
		case "ext:CameraAction":
			this.mobileActionType = MobileActionType.CAMERA;
			break;
		case "ext:MicrophoneAction":
			this.mobileActionType = MobileActionType.MICROPHONE;
			break;
			
			// Any unrecognised type string, including the empty string, maps to DEFAULT rather
			// than failing.
			default:
				this.mobileActionType = MobileActionType.DEFAULT;
		}
		
	}

	public MobileActionType getMobileActionType() {
		return mobileActionType;
	}

	public void setMobileActionType(MobileActionType mobileActionType) {
		this.mobileActionType = mobileActionType;
	}

}
