package lorsanor.other;

/**
 * One value to enter in an input step, with the field it goes to (by id, name, text or index).
 */
public class InputValue {

	private String id = null;
	private String name = null;
	private String value = null;
	private String text = null;
	private String index = null;

	public InputValue(String id, String name, String value, String text, String index) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.text = text;
		this.index = index;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

	public String getIndex() {
		return index;
	}
}
