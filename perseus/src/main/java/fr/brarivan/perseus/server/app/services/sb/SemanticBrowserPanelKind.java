/*
 * Three semantic browser panels, each pairing a message key and icon path with a getRoots override
 * that picks the container's incoming, current or outgoing list.
 */
package fr.brarivan.perseus.server.app.services.sb;

import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserContainer;

import java.util.Collections;
import java.util.List;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Kinds of panel representing some Semantic Browser layers.
 * 
 * 
 */
public enum SemanticBrowserPanelKind {
	
	INCOMING("sb.incoming.label", "/static/images/west_black_24dp.svg") {
		@Override
		public List<?> getRoots(SemanticBrowserContainer sbc) {
			if (sbc != null) {
				return sbc.getIncoming();
			}
			// An immutable empty list is returned for a null container, so callers must not add to
			// it.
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

	SemanticBrowserPanelKind(String labelKey, String iconURL) {
		this.labelKey = labelKey;
		this.iconURL = iconURL;
	}

	public abstract List<?> getRoots(SemanticBrowserContainer sbc);

	public String getLabel(MessageSourceAccessor aMsgAccessor) {
		return aMsgAccessor.getMessage(this.labelKey);
	}

	/**
	 * Wraps the one path in an immutable single-element list.
	 */
	public List<String> getIconURL() {
		return List.of(iconURL);
	}

}
