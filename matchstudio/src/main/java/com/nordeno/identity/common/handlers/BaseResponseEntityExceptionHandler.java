/*
 * Turns exceptions thrown by controllers into an ErrorResponse body that carries an error code, a
 * message and a timestamp, with the HTTP status taken from a fixed error-code table. Spring sends
 * each exception to the handler whose declared type matches it most closely, so the two identity
 * handlers and the HTTP client handler take precedence over the catch-all. Every handler ends in
 * the inherited handleExceptionInternal, which puts body, headers and status into the
 * ResponseEntity. The status table is built once at class load and shared read-only, and the
 * object mapper is the only instance state.
 */
package com.nordeno.identity.common.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.nordeno.identity.common.beans.rest.ErrorResponse;
import com.nordeno.identity.common.enums.IdentityErrorEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

import static com.nordeno.identity.common.enums.IdentityErrorEnum.*;

/**
 * Base REST Error Handler.
 * Catches our Identity(Runtime)Exceptions and, based on the error code found in the exception, picks the matching HTTP Status.
 * Then sends back our ErrorResponse instead of just the Exception object.
 * Any other exception is reported as an unknown error.
 */
@ControllerAdvice
@Slf4j
public class BaseResponseEntityExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * Built once when the class loads. A code with no entry makes get return null, and the
     * handlers pass that null on as the status, so a new error code gets its status only from a
     * line added in createStatusMap.
     */
    @Getter
    protected static final Map<IdentityErrorEnum, HttpStatus> STATUS_MAP = createStatusMap();

    /**
     * One mapper instance is shared by every request this advice handles.
     */
    // Registers java.time support so the Instant timestamp in ErrorResponse can be read back.
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

    // Define a mapping of all error code to specific HTTP Codes that we exposed to client via REST mechanism...
    private static Map<IdentityErrorEnum, HttpStatus> createStatusMap() {
        // EnumMap keeps one slot per enum constant, so a second put for the same code silently
        // replaces the first.
        Map<IdentityErrorEnum, HttpStatus> statusMap = new EnumMap<>(IdentityErrorEnum.class);
        statusMap.put(ERR_IDENTITY_UNKNOWN_ERROR, HttpStatus.INTERNAL_SERVER_ERROR);

        statusMap.put(ERR_IDENTITY_FILETYPE_DETECTION_FAILED, HttpStatus.UNSUPPORTED_MEDIA_TYPE);
        statusMap.put(ERR_IDENTITY_FILE_PARSING_FAILED, HttpStatus.UNPROCESSABLE_ENTITY);
        statusMap.put(ERR_IDENTITY_UNHANDLED_STRUCTURED_FILE, HttpStatus.UNPROCESSABLE_ENTITY);

        statusMap.put(ERR_IDENTITY_DOCUMENTTYPE_NOT_FOUND, HttpStatus.NOT_FOUND);
        statusMap.put(ERR_IDENTITY_DOCUMENT_NOT_FOUND, HttpStatus.NOT_FOUND);
        statusMap.put(ERR_IDENTITY_ENTITY_SCHEMA_NOT_FOUND, HttpStatus.NOT_FOUND);
        statusMap.put(ERR_IDENTITY_DOCUMENTTYPE_DETECTION_FAILED, HttpStatus.NOT_FOUND);
        statusMap.put(ERR_IDENTITY_DOCUMENTTYPE_ERROR, HttpStatus.UNPROCESSABLE_ENTITY);

        statusMap.put(ERR_IDENTITY_INVALID_REQUEST, HttpStatus.BAD_REQUEST);
        statusMap.put(ERR_IDENTITY_INVALID_DOCUMENTTYPE, HttpStatus.UNPROCESSABLE_ENTITY);
        statusMap.put(ERR_IDENTITY_INVALID_REFERENCE_ID, HttpStatus.UNPROCESSABLE_ENTITY);

        statusMap.put(ERR_IDENTITY_RESOLVE_TIMEOUT, HttpStatus.REQUEST_TIMEOUT);

        statusMap.put(ERR_IDENTITY_INGEST_JOB_ITEM_NOT_FOUND, HttpStatus.NOT_FOUND);
        statusMap.put(ERR_IDENTITY_INGEST_JOB_NOT_FOUND, HttpStatus.NOT_FOUND);

        statusMap.put(ERR_IDENTITY_UNKNOWN_REFERENCE_ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
        statusMap.put(ERR_IDENTITY_CREATE_REFERENCE_FAILED, HttpStatus.INTERNAL_SERVER_ERROR);
        statusMap.put(ERR_IDENTITY_UPDATE_REFERENCE_FAILED, HttpStatus.INTERNAL_SERVER_ERROR);
        statusMap.put(ERR_IDENTITY_DELETE_REFERENCE_FAILED, HttpStatus.INTERNAL_SERVER_ERROR);
        statusMap.put(ERR_IDENTITY_REFERENCE_NOT_FOUND, HttpStatus.NOT_FOUND);

        statusMap.put(ERR_IDENTITY_CREATE_IDENTITY_FAILED, HttpStatus.INTERNAL_SERVER_ERROR);
        statusMap.put(ERR_IDENTITY_UNKNOWN_IDENTITY_ERROR, HttpStatus.INTERNAL_SERVER_ERROR);

        statusMap.put(ERR_IDENTITY_UNSUPPORTED_PAIRWISE_ERROR, HttpStatus.UNPROCESSABLE_ENTITY);

        statusMap.put(ERR_MATCH_STUDIO_EVALUATION_JOB_NOT_FOUND, HttpStatus.NOT_FOUND);
        statusMap.put(ERR_MATCH_STUDIO_EVALUATION_FILE_NOT_FOUND, HttpStatus.NOT_FOUND);
        statusMap.put(ERR_MATCH_STUDIO_EVALUATION_ERROR, HttpStatus.INTERNAL_SERVER_ERROR);

        statusMap.put(ERR_MATCH_STUDIO_INDEX_CREATION_ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
        statusMap.put(ERR_MATCH_STUDIO_PROJECT_CREATION_ERROR, HttpStatus.BAD_REQUEST);
        statusMap.put(ERR_MATCH_STUDIO_INDEX_FILE_FORMAT_MISMATCH, HttpStatus.INTERNAL_SERVER_ERROR);

        // Wrapping makes the shared static map read-only, so a put through the generated getter
        // throws UnsupportedOperationException.
        return Collections.unmodifiableMap(statusMap);
    }

    //Catch our exception, grab error code, pick status based on error code and return to client with ErrorResponse
    @ExceptionHandler({IdentityException.class})
    public ResponseEntity<Object> handleIdentityException(IdentityException ex, WebRequest request) {
        // The code's toString becomes the error field. handleHttpError reads it back with valueOf,
        // which succeeds only when that text is the constant's name.
        ErrorResponse apiError = new ErrorResponse(ex.getIdentityErrorCode().toString(), ex.getMessage(), Instant.now());
        log.error("handleIdentityException: ", ex);
        // For example, ERR_IDENTITY_RESOLVE_TIMEOUT yields 408 REQUEST_TIMEOUT with apiError as
        // the body.
        return handleExceptionInternal(
                ex, apiError, new HttpHeaders(), STATUS_MAP.get(ex.getIdentityErrorCode()), request);
    }

    //Catch our exception, grab error code, pick status based on error code and return to client with ErrorResponse
    @ExceptionHandler({IdentityRuntimeException.class})
    public ResponseEntity<Object> handleIdentityRuntimeException(IdentityRuntimeException ex, WebRequest request) {
        ErrorResponse apiError = new ErrorResponse(ex.getIdentityErrorCode().toString(), ex.getMessage(), Instant.now());

        log.error("handleIdentityRuntimeException: ", ex);
        return handleExceptionInternal(
                ex, apiError, new HttpHeaders(), STATUS_MAP.get(ex.getIdentityErrorCode()), request);
    }

    //Unwrap our ErrorResponse (JSON, else XML) from the body of the HttpStatusCodeException
    @ExceptionHandler({HttpStatusCodeException.class})
    public ResponseEntity<Object> handleHttpError(HttpStatusCodeException ex, WebRequest request) {
        // Both are left unassigned here, and every path below assigns them before the final call.
        ErrorResponse apiError;
        IdentityErrorEnum errorCode;

        try {
            // The first attempt reads the remote body as JSON. A parse failure, an error name that
            // is no IdentityErrorEnum constant, or a null error field (valueOf throws
            // NullPointerException) all fall through to the XML attempt.
            apiError = objectMapper.readValue(ex.getResponseBodyAsString(), ErrorResponse.class);
            errorCode = IdentityErrorEnum.valueOf(apiError.getError());
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            log.error("handleHttpError", e);

            try {
                // A new XmlMapper is built on each fallback and given the same java.time module,
                // so the timestamp still parses.
                XmlMapper xmlMapper = new XmlMapper();
                xmlMapper.registerModule(new JavaTimeModule());
                apiError = xmlMapper.readValue(ex.getResponseBodyAsString(), ErrorResponse.class);
                errorCode = IdentityErrorEnum.valueOf(apiError.getError());

            } catch (JsonProcessingException | IllegalArgumentException | NullPointerException exception) {
                // The original HTTP exception is attached as suppressed to the JSON failure, whose
                // message becomes the body text below.
                e.addSuppressed(ex);
                log.error("Can't parse JSON: ", exception);
                // When neither format yields a known code, the response uses the unknown-error
                // code, which maps to 500.
                errorCode = ERR_IDENTITY_UNKNOWN_ERROR;
                apiError = new ErrorResponse(errorCode.toString(), e.getMessage(), Instant.now());
            }
        }
        // The status comes from the remote error code, not the remote HTTP status. A downstream
        // body naming ERR_IDENTITY_DOCUMENT_NOT_FOUND is relayed as 404 whatever status the
        // downstream call carried, and the original exception is wrapped in
        // IdentityRuntimeException for the inherited handler.
        return handleExceptionInternal(
                new IdentityRuntimeException(ex), apiError, new HttpHeaders(), STATUS_MAP.get(errorCode), request);
    }

    /**
     * Listing Throwable lets errors that are not Exceptions reach this handler as well, while the
     * more specific handlers above still win for their own types.
     */
    @ExceptionHandler( {RuntimeException.class, Exception.class, Throwable.class})
    public ResponseEntity<Object> handleGenericExceptions(Throwable ex, WebRequest request) {
        IdentityErrorEnum errorCode = ERR_IDENTITY_UNKNOWN_ERROR;
        // The raw exception message goes to the client as the message and may be null.
        ErrorResponse apiError = new ErrorResponse(errorCode.toString(), ex.getMessage(), Instant.now());

        log.error("handleGenericExceptions: ", ex);
        return handleExceptionInternal(
                new IdentityRuntimeException(ex), apiError, new HttpHeaders(), STATUS_MAP.get(errorCode), request);
    }
}
