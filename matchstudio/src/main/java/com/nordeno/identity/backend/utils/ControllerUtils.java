package com.nordeno.identity.backend.utils;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Helpers shared by controllers.
 */
public final class ControllerUtils {

    private ControllerUtils() {
    }

    /**
     * A file download: the content with its type and an attachment disposition naming the file.
     */
    public static ResponseEntity<byte[]> getExportResponseEntity(final String contentType, final String fileName,
                                                                 final byte[] content) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType(contentType));
        headers.setContentDisposition(ContentDisposition.attachment().filename(fileName).build());
        headers.setContentLength(content.length);
        return ResponseEntity.ok().headers(headers).body(content);
    }
}
