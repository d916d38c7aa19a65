/*
 * Association bean that adds a service provider URI, with a plain getter and setter, to the
 * inherited shared fields.
 */
package fr.brarivan.perseus.server.oslc.dto;

public class OslcAssociationDescriptorDTO extends AbstractOslcAssociationDTO {

    private String serviceProviderURI;

    public String getServiceProviderURI() {
        return this.serviceProviderURI;
    }

    public void setServiceProviderURI(String serviceProviderURI) {
        this.serviceProviderURI = serviceProviderURI;
    }

}
