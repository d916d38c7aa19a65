/*
 * Enumerates UI component kinds, from buttons and lists to notifications, plus DEFAULT.
 */
package lorsanor.androidenum;

/**
 * @ClassName ComponentType
 * @Description 部件类型
 */
public enum ComponentType {
	BUTTON,ICON,IMAGE,TEXT,PROGRESSBAR,SCREEN,FORM,SPINNER, PICKER,COMPOUNDBUTTON,LIST,
	NOTIFICATION,SETTINGITEM,MENUITEM,CUSTOMCOMPONENT,DEFAULT
}
