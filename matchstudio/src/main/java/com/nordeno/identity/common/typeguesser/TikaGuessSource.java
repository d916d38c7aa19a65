/*
 * Bundles a re-openable stream, a name and an optional declared content type for Tika media-type
 * detection. The data comes from an upload or a classpath resource. Lombok generates the
 * accessors.
 */
package com.nordeno.identity.common.typeguesser;

import java.util.Optional;

import lombok.Data;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.InputStreamSource;
import org.springframework.web.multipart.MultipartFile;

/**
 * Contains the sources needed by Tika to determine the Media Type
 */
@Data
public class TikaGuessSource {
    private InputStreamSource streamSource;
    private String filename;
    /**
     * Left null by the no-argument constructor, while both factories set an Optional, so build
     * instances through the factories.
     */
    private Optional<String> contentType;

    public static TikaGuessSource fromMultipartFile(final MultipartFile uploadedFile) {
        final TikaGuessSource guessSource = new TikaGuessSource();
        // An upload may report no content type, hence ofNullable.
        guessSource.setContentType(Optional.ofNullable(uploadedFile.getContentType()));
        guessSource.setFilename(uploadedFile.getOriginalFilename());
        guessSource.setStreamSource(uploadedFile);
        return guessSource;
    }

    public static TikaGuessSource fromClasspathResource(final ClassPathResource classPathResource) {
        final TikaGuessSource guessSource = new TikaGuessSource();
        guessSource.setFilename(classPathResource.getFilename());
        guessSource.setStreamSource(classPathResource);
        guessSource.setContentType(Optional.empty());
        return guessSource;
    }
}
