package fr.brarivan.perseus.server.oslc.dto;

import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;

/**
 * An OSLC association with the remote service provider it points to, when that provider could be
 * read.
 */
public class OslcAssociationDTO extends AbstractOslcAssociationDTO {

    private ServiceProvider serviceProvider;

    public ServiceProvider getServiceProvider() {
        return this.serviceProvider;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }
}
