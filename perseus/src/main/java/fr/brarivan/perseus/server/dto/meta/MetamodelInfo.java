package fr.brarivan.perseus.server.dto.meta;

/**
 * Namespace URI and content hash identifying one registered version of a metamodel.
 */
public class MetamodelInfo {

	private String nsURI;
	private String hash;

	public MetamodelInfo() {
	}

	public MetamodelInfo(String nsURI, String hash) {
		this.nsURI = nsURI;
		this.hash = hash;
	}

	public String getNsURI() {
		return nsURI;
	}

	public void setNsURI(String nsURI) {
		this.nsURI = nsURI;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

}
