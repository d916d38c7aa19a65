/*
 * Lists the link changes to apply to one OSLC resource URL. Each change names its link type and
 * local object URI and applies itself to an RdfModel through update. The add and delete
 * subinterfaces fix isAdd to true and false, and only additions carry a label.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.util.RdfModel;

import java.util.List;

public interface IOslcResourceChangeDescriptor {

	public interface IOslcResourceLinkChange {
		public IOslcLinkTypeDescriptor getType();

		public String getLocalObjectURI();

		public boolean isAdd();

		public boolean update(RdfModel rdfModel);
	}

	public interface IOslcResourceLinkAdd extends IOslcResourceLinkChange {

		public String getLabel();

		@Override
		default boolean isAdd() {
			return true;
		}

	}

	public interface IOslcResourceLinkDelete extends IOslcResourceLinkChange {

		@Override
		default boolean isAdd() {
			return false;
		}
	}

	public String getResourceUrl();

	public List<IOslcResourceLinkChange> getChanges();

}
