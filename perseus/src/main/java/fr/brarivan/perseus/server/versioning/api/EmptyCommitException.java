/*
 * Checked subtype of InvalidCommitException, so any handler that catches InvalidCommitException
 * also receives this one.
 */
package fr.brarivan.perseus.server.versioning.api;

public class EmptyCommitException extends InvalidCommitException { // NOPMD
    private static final long serialVersionUID = 727664672390753559L;

    public EmptyCommitException() {
        super();
    }

    public EmptyCommitException(String aMessage) {
        super(aMessage);
    }

}
