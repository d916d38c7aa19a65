/*
 * Checked base exception for rejected commits, so callers must declare or catch it.
 * EmptyCommitException extends it.
 */
package fr.brarivan.perseus.server.versioning.api;

public class InvalidCommitException extends Exception {

    private static final long serialVersionUID = 727664672390753559L;

    public InvalidCommitException() {
        super();
    }

    public InvalidCommitException(String aMessage) {
        super(aMessage);
    }

}
