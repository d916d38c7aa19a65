package fr.brarivan.perseus.server.app.properties;

/**
 * Maps a structural feature, by its name, to the label of its widget in the properties form.
 */
public record WidgetMapping(
		String name,
		String label
		) {
}
