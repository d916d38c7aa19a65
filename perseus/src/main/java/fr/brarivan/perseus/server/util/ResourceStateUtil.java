/*
 * Parses and builds resource state ids of the form "modelId/kind/objectId", where kind is one of
 * the letters d, i or l and a model id leaves out "/objectId".
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.util.regex.Pattern;

public final class ResourceStateUtil {
    private ResourceStateUtil() {
        // Prevents instantiation.
    }

    private static final Pattern OBJECT_URI_PATTERN = Pattern.compile("[0-9]+/[dil]/.+");
    private static final Pattern MODEL_URI_PATTERN = Pattern.compile("[0-9]+/[dil]");

    public static boolean isModelUri(String uri) {
        return MODEL_URI_PATTERN.matcher(uri).matches();
    }

    public static boolean isObjectUri(String uri) {
        return OBJECT_URI_PATTERN.matcher(uri).matches();
    }

    public static String getObjectId(String objectUri) {
        // Takes everything after the second slash, so "12/d/a/b" gives "a/b"; the object id may
        // itself contain slashes.
        return objectUri.substring(objectUri.indexOf('/', objectUri.indexOf('/') + 1) + 1);
    }

    public static long getModelId(String modelUri) {
        // Reads the digits before the first slash, so "12/d" gives 12; an object URI such as
        // "12/d/x" gives 12 as well.
        return Long.parseLong(modelUri.substring(0, modelUri.indexOf('/')));
    }

    public static char getKind(String uri) {
        // Returns the character right after the first slash, for example 'l' for "12/l/x".
        return uri.charAt(uri.indexOf('/') + 1);
    }

    /**
     * Creates the ID of a IResourceState for the given {@link IModelObjectID} object and state
     * kind, as "modelId/kind/objectId".
     */
    public static String toResourceStateId(IModelObjectID modelObjectID, String stateKind) {
        return Long.toString(modelObjectID.getModelId()) + "/" + stateKind + "/" + modelObjectID.getObjectId();
    }
}
