// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.editingcontext.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.web.application.editingcontext.services.api.IResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Loads a document in a resource of the resource set, with the resource factory that the resource set knows for its
 * URI; without one, nothing is loaded.
 */
@Service
public class ResourceLoader implements IResourceLoader {

    private final Logger logger = LoggerFactory.getLogger(ResourceLoader.class);

    @Override
    public Optional<Resource> toResource(ResourceSet resourceSet, String id, String name, String content, boolean applyMigrationParticipants, boolean isReadOnly) {
        Optional<Resource> result = Optional.empty();
        Resource resource = resourceSet.createResource(URI.createURI("document:///" + id));
        if (resource != null) {
            try (var inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
                resource.load(inputStream, Map.of());
                result = Optional.of(resource);
            } catch (IOException exception) {
                resourceSet.getResources().remove(resource);
                this.logger.warn("The document {} ({}) could not be loaded: {}", name, id, exception.getMessage());
            }
        }
        return result;
    }
}
