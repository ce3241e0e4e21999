package net.java.valnelio.common.exception;

/**
 * Thrown when a function block operation or publication cannot be carried out.
 */
public class OpException extends Exception {

    public OpException(String msg) {
        super(msg);
    }
}
