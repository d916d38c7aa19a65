package fr.brarivan.perseus.server.app.init;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The meta-models that {@link PerseusServerInitBean} registers at startup, as <code>perseus.init.metamodels[i].file</code>
 * (a registration JSON file on the classpath) and <code>perseus.init.metamodels[i].uri</code> (the nsURI it holds).
 */
@ConfigurationProperties(prefix = "perseus.init")
public class InitProperties {

	private List<RequiredMetamodel> metamodels = new ArrayList<>();

	public List<RequiredMetamodel> getMetamodels() {
		return metamodels;
	}

	public void setMetamodels(List<RequiredMetamodel> metamodels) {
		this.metamodels = metamodels;
	}

	/**
	 * A meta-model registered at startup.
	 */
	public static class RequiredMetamodel {

		private String file;

		private String uri;

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

	}

}
