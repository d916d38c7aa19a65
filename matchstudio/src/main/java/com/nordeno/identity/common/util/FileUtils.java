package com.nordeno.identity.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.web.multipart.MultipartFile;

/**
 * File helpers for uploads, working directories and bundled resources.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies a classpath resource into a new temporary file, which the caller deletes.
     */
    public static File copyResourceToTemporaryFile(final String resourcePath, final String prefix, final String suffix)
        throws IOException {
        String path = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        try (InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            Path tempFile = Files.createTempFile(prefix, suffix);
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            return tempFile.toFile();
        }
    }

    /**
     * The directory named, created when it does not exist yet.
     */
    public static Path getPathFromString(final String directory) throws IOException {
        Path path = Paths.get(directory);
        Files.createDirectories(path);
        return path;
    }

    /**
     * A file name reduced to letters, digits, dots, dashes and underscores, without any directory
     * part, for use as a temporary file prefix.
     */
    public static String sanitizeFilename(final String filename) {
        String name = filename.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // createTempFile needs a prefix of at least three characters.
        return name.length() < 3 ? name + "___".substring(name.length()) : name;
    }

    /**
     * Stores an upload in a new temporary file in the directory (the system temporary directory
     * when none is given) and returns its path.
     */
    public static Path transferFile(final MultipartFile file, final String prefix, final String directory)
        throws IOException {
        Path target = directory == null || directory.isEmpty()
            ? Files.createTempFile(prefix, ".tmp")
            : Files.createTempFile(getPathFromString(directory), prefix, ".tmp");
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}
