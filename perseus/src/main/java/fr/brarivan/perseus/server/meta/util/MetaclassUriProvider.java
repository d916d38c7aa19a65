/*
 * Produces URIs for a metaclass given as a numeric id, an entity or a DTO. getURI first reduces
 * the argument to a metaclass uid, then either asks the metaclass registry for the type URI or
 * expands a shape path template through the injected builder factory. canHandle accepts the same
 * three argument forms and the two URI kinds that getURI serves, so a caller that checks canHandle
 * first avoids getURI's IllegalArgumentException.
 */
package fr.brarivan.perseus.server.meta.util;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.web.util.UriBuilderFactory;

/**
 * Implementation of {@link IUriProvider} handling {@link IMetaclass}s.
 *
 */
public class MetaclassUriProvider implements IUriProvider {

  /**
   * Must list exactly the kinds that the switch in getURI answers, since canHandle consults it.
   */
  private static final List<UriKind> SUPPORTED_KINDS = Arrays.asList(UriKind.RESOURCE_SHAPE,
      UriKind.TYPE);

  private final UriBuilderFactory oslcUriBuilderFactory;

  private final IMetaclassRegistry mcRegistry;

  /**
   * Creates a new provider instance.
   *
   * @param oslcUriBuilderFactory the component to be used to generate oslc compliant uris.
   * @param mcRegistry            the metaclass registry.
   */
  public MetaclassUriProvider(UriBuilderFactory oslcUriBuilderFactory, IMetaclassRegistry mcRegistry) {
    this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
    this.mcRegistry = Objects.requireNonNull(mcRegistry);

  }

  @Override
  public URI getURI(Object o, UriKind kind) {
    long metaclassId;
    // Each accepted form is reduced to the same uid, so a Long 42, an entity with uid 42 and a DTO
    // with uid 42 all give the same URI.
    if (o instanceof Long id) {
      metaclassId = id;
    } else if (o instanceof IMetaclass mc) {
      metaclassId = mc.getUid();
    } else if (o instanceof MetaclassDTO metaclassDto) {
      metaclassId = metaclassDto.getUid();
    } else {
      // Any other argument, null included, is rejected, matching isSupported.
      throw new IllegalArgumentException();
    }

    switch (kind) {
      case TYPE -> {
        // An unknown uid does not fail; the registry's empty result falls back to a fixed
        // placeholder URI.
        return mcRegistry.getMetaclassByUid(metaclassId).map(
            AbstractMClassifierDTO::getURI).orElseGet(() -> URI.create("http://tool.example/perseus/unknown#Unknown"));
      }
      case RESOURCE_SHAPE -> {
        // The {mcId} variable is expanded with the uid, so uid 42 gives /oslc/shapes/metaclass/42,
        // appended to whatever base the factory's builder starts from.
        return this.oslcUriBuilderFactory.builder()
            .path("/oslc/shapes/metaclass/{mcId}")
            .build(metaclassId);
      }
      // Kinds outside SUPPORTED_KINDS end here.
      default -> throw new IllegalArgumentException();
    }
  }

  @Override
  public boolean canHandle(Object o, UriKind kind) {
    return isSupported(o) && SUPPORTED_KINDS.contains(kind);
  }

  private boolean isSupported(Object o) {
    // Kept in step with the instanceof chain in getURI.
    return o instanceof Long || o instanceof IMetaclass || o instanceof MetaclassDTO;
  }
}
