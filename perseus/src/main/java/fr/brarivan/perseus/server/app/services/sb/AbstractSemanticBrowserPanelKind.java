/*
 * Defines the three semantic browser panels (incoming, current, outgoing). Each panel carries a
 * message key and an icon path, and picks its matching root list from a SemanticBrowserContainer.
 */
package fr.brarivan.perseus.server.app.services.sb;

import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserContainer;

import java.util.Collections;
import java.util.List;

import org.springframework.context.support.MessageSourceAccessor;

public enum AbstractSemanticBrowserPanelKind {
	/**
	 * Every constant returns an empty list instead of failing when the container is null.
	 */
	INCOMING("sb.incoming.label", "/static/images/west_black_24dp.svg") {
		@Override
		public List<?> getRoots(SemanticBrowserContainer sbc) {
			if (sbc != null) {
				return sbc.getIncoming();
			}
			return Collections.emptyList();
		}
	},
	CURRENT("sb.current.label", "/static/images/arrow_downward_black_24dp.svg") {
		@Override
		public List<?> getRoots(SemanticBrowserContainer sbc) {
			if (sbc != null) {
				return sbc.getCurrent();
			}
			return Collections.emptyList();
		}
	},
	OUTGOING("sb.outgoing.label", "/static/images/east_black_24dp.svg") {
		@Override
		public List<?> getRoots(SemanticBrowserContainer sbc) {
			if (sbc != null) {
				return sbc.getOutgoing();
			}
			return Collections.emptyList();
		}

	};

	private final String labelKey;
	private final String iconURL;

	AbstractSemanticBrowserPanelKind(String labelKey, String iconURL) {
		this.labelKey = labelKey;
		this.iconURL = iconURL;
	}

	/**
	 * Resolves labelKey through the given accessor, which is dereferenced directly and so must not
	 * be null.
	 */
	public String getLabel(MessageSourceAccessor aMsgAccessor) {
		return aMsgAccessor.getMessage(labelKey);
	}

	/**
	 * Wraps the single icon path in an immutable one-element list.
	 */
	public List<String> getIconURL() {
		return List.of(iconURL);
	}

	public abstract List<?> getRoots(SemanticBrowserContainer sbc);

}
