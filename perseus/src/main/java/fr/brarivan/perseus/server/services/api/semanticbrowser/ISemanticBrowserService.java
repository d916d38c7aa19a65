package fr.brarivan.perseus.server.services.api.semanticbrowser;

/**
 * Used to handle all services related to semantic browser.
 *
 */
public interface ISemanticBrowserService {

    /**
     * Takes the input and returns the container built from it.
     */
    SemanticBrowserContainer getSemanticBrowser(SemanticBrowserInput input);

}
