/*
 * Matches non-text document types against spreadsheet files in two steps. The detected MIME type
 * must be in the subclass's set, and then the header line extracted with Tika must pass
 * HeaderPredicate for that type. On a match it sets the spreadsheet hints on the linked guesser.
 * The other public methods use the same tab-separated Tika text to count rows and build a preview.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.exceptions.IdentityFileDetectionException;
import com.nordeno.identity.common.exceptions.IdentityFileProcessingException;
import com.nordeno.identity.common.model.DocumentType;
import com.nordeno.identity.common.model.ParserHint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.mime.MediaType;

public abstract class AbstractSpreadsheetPredicate implements BiPredicate<TikaGuessSource, DocumentType>, ParsingAdverter {

    private DocumentTypeGuesser<?> documentTypeGuesser;

    abstract Set<String> getMimeTypes();

    @Override
    public final void setDocumentTypeGuesser(DocumentTypeGuesser<?> documentTypeGuesser) {
        this.documentTypeGuesser = documentTypeGuesser;
    }

    @Override
    public Set<ParserHint> getHints() {
        return EnumSet.of(ParserHint.FORMAT_EXCEL_SPREADSHEET, ParserHint.NEEDS_TIKA_PARSER);
    }

    @Override
    public boolean test(TikaGuessSource guessSource, DocumentType documentType) {
        //Only match if the configured doctype is expected not to be a text type
        if ("text".equalsIgnoreCase(documentType.getTypeName())) {
            return false;
        }

        // The stream source is opened twice, here for MIME detection and again below for header
        // extraction, so each call must give a fresh stream.
        try (InputStream is = guessSource.getStreamSource().getInputStream()) {
            // Detect if the mime type matches
            final MediaType mediaType = TikaGuessHandler.getMediaType(guessSource.getFilename(), TikaInputStream.get(is));
            if (!getMimeTypes().contains(mediaType.toString())) {
                return false;
            }
        } catch (Exception ex) {
            IdentityFileDetectionException docTypeEx =
                    new IdentityFileDetectionException("An error occurred during file type detection while inspecting the document");
            docTypeEx.addSuppressed(ex);
            throw docTypeEx;
        }

        // Parse the resource to extract the header
        try {
            String header = extractHeader(guessSource.getStreamSource().getInputStream());
            final HeaderPredicate headerPredicate = new HeaderPredicate();

            // Check if the header matches this documentType's headers.
            if (!headerPredicate.test(header, documentType)) {
                return false;
            }

            if (null != documentTypeGuesser) {
                documentTypeGuesser.setParserHints(getHints());
            }
            return true;
        } catch (FileNotFoundException e) {
            throw new IdentityFileProcessingException("File not found: " + guessSource.getFilename(), e);
        } catch (IOException | TikaException e) {
            IdentityFileProcessingException docTypEx =
                    new IdentityFileProcessingException("An error during doctype parsing/detection");
            docTypEx.addSuppressed(e);
            throw docTypEx;
        } catch (IndexOutOfBoundsException e) {
            // No header line could be extracted, so this documentType cannot match.
            return false;
        }
    }

    /**
     * Takes the second line of Tika's plain text, drops its first character and turns tabs into
     * commas; text Sheet1\n\tName\tAge gives Name,Age. With fewer than two lines, or an empty
     * second line, it throws an IndexOutOfBoundsException subclass, which test treats as no match.
     */
    public String extractHeader(InputStream inputStream) throws IOException, TikaException {
        Tika tika = new Tika();
        return tika.parseToString(inputStream).split("\n")[1].substring(1).replace("\t", ",");
    }

    public int getNumberOfRows(InputStream inputStream) throws TikaException, IOException {
        Tika tika = new Tika();
        // -1 removes Tika's length limit on extracted text, so every line is counted.
        tika.setMaxStringLength(-1);
        final String[] elements = tika.parseToString(inputStream).split("\n");
        // Counts all lines except the first; split drops trailing empty strings, so text of 5
        // non-empty lines gives 4.
        return elements.length - 1;
    }

    public ImmutablePair<Integer, List<Map<String, String>>> getNumberOfRowsAndPreview(InputStream inputStream)
            throws TikaException, IOException {
        Tika tika = new Tika();
        tika.setMaxStringLength(-1);
        final String[] elements = tika.parseToString(inputStream).split("\n");

        List<Map<String, String>> result = new ArrayList<>();
        //we skip the first two lines
        String[] headers = elements[1].split("\t");
        for (int i = 2; i < 12 && i <= elements.length - 1; i++) { //We collect up to the first 10 rows as preview
            result.add(new LinkedHashMap<>());
            String[] row = elements[i].split("\t");
            for (int h = 1; h < headers.length && h <= row.length - 1; h++) {
                result.get(i - 2).put(headers[h], row[h]);
            }
        }

        int numRows = elements.length - 1;

        return ImmutablePair.of(numRows, result);
    }

}
