package com.nordeno.identity.backend.utils;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.inspector.TagInspector;

/**
 * Utility class for data loaders, providing a method to create SnakeYAML loaders configured for
 * specific classes.
 */
public final class DataLoaderUtils {

  private DataLoaderUtils() {}

  /**
   * Creates a SnakeYAML loader configured for the specified class {@code T}.
   *
   * @param usedClass the class which shall be allowed in YAML template
   * @return configured instance of a {@link Yaml} object for the specified type
   */
  public static <T> Yaml createYamlLoader(Class<T> usedClass) {
    LoaderOptions options = new LoaderOptions();
    // Global tags are accepted only if their class name equals usedClass exactly. A tag for any
    // other class, including a subclass, is rejected while loading.
    TagInspector inspector = tag -> tag.getClassName().equals(usedClass.getName());
    options.setTagInspector(inspector);
    // The root of the loaded document is constructed as usedClass.
    Constructor constructor = new Constructor(usedClass, options);
    return new Yaml(constructor);
  }
}
