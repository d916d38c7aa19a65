/*
 * Presents a file on disk through Spring's MultipartFile interface, so code written for uploads
 * can take it. Each call reads the wrapped file afresh: size and emptiness come from its length,
 * content and transfers from a full read, and the type from the platform probe.
 */
package com.nordeno.identity.backend.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.multipart.MultipartFile;

/**
 * Custom implementation of {@link MultipartFile}.
 * This class enables using any backend-generated or API-provided file as if it were an uploaded
 * file.
 */
public class LocalMultipartFile implements MultipartFile {

  private final File file;
  private final String originalFileName;

  public LocalMultipartFile(File file, String originalFilename) {
    this.file = file;
    this.originalFileName = originalFilename;
  }

  @NotNull
  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public String getOriginalFilename() {
    // Falls back to the file's own name when no original name was given.
    return Objects.requireNonNullElseGet(originalFileName, file::getName);
  }

  @Override
  public String getContentType() {
    try {
      // Returns null when the type can't be determined; an IOException becomes unchecked.
      return Files.probeContentType(file.toPath());
    } catch (IOException e) {
      throw new RuntimeException("Failed to probe content type", e);
    }
  }

  @Override
  public boolean isEmpty() {
    return file.length() == 0;
  }

  @Override
  public long getSize() {
    return file.length();
  }

  @NotNull
  @Override
  public byte[] getBytes() throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  @NotNull
  @Override
  public InputStream getInputStream() throws IOException {
    // The caller owns this stream and must close it.
    return new FileInputStream(file);
  }

  @Override
  public void transferTo(final File dest) throws IOException, IllegalStateException {
    // Loads the whole file into memory first; an existing dest is overwritten.
    Files.write(dest.toPath(), getBytes());
  }

  @Override
  public void transferTo(final Path dest) throws IOException, IllegalStateException {
    Files.write(dest, getBytes());
  }
}
