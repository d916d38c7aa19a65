/*
 * Unchecked exception whose one constructor fixes the code to
 * ERR_MATCH_STUDIO_INDEX_FILE_FORMAT_MISMATCH and takes the caller's message.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

public class IndexFileFormatMismatchException extends IdentityRuntimeException {

    public IndexFileFormatMismatchException(final String message) {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_INDEX_FILE_FORMAT_MISMATCH, message);
    }
}
