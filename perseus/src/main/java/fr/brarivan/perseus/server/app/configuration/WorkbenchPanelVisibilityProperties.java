/*
 * Binds the perseus.workbench.panels properties for the left and right workbench panels, each a
 * visibility flag plus an ordered list of named views. Setters drop views not allowed on that side
 * and log a warning for each, while getters return a built-in default for a side never set or set
 * to null. The left side accepts only explorer and search, and the right side accepts only details
 * and history.
 */
package fr.brarivan.perseus.server.app.configuration;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Workbench configuration.
 *
 */
@Component
@ConfigurationProperties(prefix = "perseus.workbench.panels")
public class WorkbenchPanelVisibilityProperties {

	public static final String VIEW_DETAILS = "details";

	public static final String VIEW_EXPLORER = "explorer";

	public static final String VIEW_HISTORY = "history";

	public static final String VIEW_SEARCH = "search";

	/**
	 * Default left panel is visible, with explorer shown and search hidden; the default right
	 * panel is hidden with both views hidden.
	 */
	private static final WorkbenchPanelConfig DEFAULT_LEFT = new WorkbenchPanelConfig(true,
			List.of(new WorkbenchPanelViewConfig(VIEW_EXPLORER, true), new WorkbenchPanelViewConfig(VIEW_SEARCH, false)));

	private static final WorkbenchPanelConfig DEFAULT_RIGHT = new WorkbenchPanelConfig(false,
			List.of(new WorkbenchPanelViewConfig(VIEW_DETAILS, false), new WorkbenchPanelViewConfig(VIEW_HISTORY, false)));

	private static final Logger LOG = LoggerFactory.getLogger(WorkbenchPanelVisibilityProperties.class);

	private WorkbenchPanelConfig left;

	private WorkbenchPanelConfig right;

	public WorkbenchPanelConfig getLeft() {
		// Stays null until bound, so the default applies for an unconfigured side.
		return this.left == null ? DEFAULT_LEFT : this.left;
	}

	public void setLeft(WorkbenchPanelConfig left) {
		// Passing null clears the side, so getLeft falls back to the default.
		this.left = left == null ? null : filterConfig(left, this::isViewValidForLeft);
	}

	public WorkbenchPanelConfig getRight() {
		return this.right == null ? DEFAULT_RIGHT : this.right;
	}

	public void setRight(WorkbenchPanelConfig right) {
		this.right = right == null ? null : filterConfig(right, this::isViewValidForRight);
	}

	private WorkbenchPanelConfig filterConfig(WorkbenchPanelConfig toFilter, Predicate<String> predicate) {
		// Keeps the panel flag and view order; e.g. left views explorer, details, search become
		// explorer, search after one warning. Duplicates are kept, and an empty list stays empty
		// rather than taking the default.
		return new WorkbenchPanelConfig(toFilter.visible, toFilter.views.stream() //
				.filter(e -> predicate.test(e.name())) //
				.toList());
	}

	private boolean isViewValidForLeft(String viewName) {
		// Names are compared exactly and case-sensitively, so Explorer is rejected.
		boolean result = VIEW_EXPLORER.equals(viewName) || VIEW_SEARCH.equals(viewName);
		if (!result) {
			LOG.warn(String.format(
					"Configuration issue: The value '%s' is not a supported view for the left-hand workbench panel. Check properties 'perseus.workbench.panels.left.views.*'.",
					viewName));
		}
		return result;
	}

	private boolean isViewValidForRight(String viewName) {
		boolean result = VIEW_DETAILS.equals(viewName) || VIEW_HISTORY.equals(viewName);
		if (!result) {
			LOG.warn(String.format(
					"Configuration issue: The value '%s' is not a supported view for the right-hand workbench panel. Check properties 'perseus.workbench.panels.right.views.*'.",
					viewName));
		}
		return result;
	}

	/**
	 * Nested records are bound from the views entries; a null name or view list fails
	 * construction.
	 */
	public static record WorkbenchPanelConfig(boolean visible, List<WorkbenchPanelViewConfig> views) {

		public WorkbenchPanelConfig {
			Objects.requireNonNull(views);
		}

	}

	public static record WorkbenchPanelViewConfig(String name, boolean visible) {

		public WorkbenchPanelViewConfig {
			Objects.requireNonNull(name);
		}
	}

}
