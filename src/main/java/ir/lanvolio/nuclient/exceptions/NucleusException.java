/*
 * Unchecked exception that carries a gRPC status: the status description becomes the message, and
 * the status code is kept for getCode and toString.
 */
package ir.lanvolio.nuclient.exceptions;

import io.grpc.Status;

public class NucleusException extends RuntimeException {
    private Status.Code code;

    public NucleusException(Status status) {
        super(status.getDescription());
        this.code = status.getCode();
    }

    public Status.Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + code + " - " + getMessage();
    }
}
