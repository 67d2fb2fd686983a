package com.atlassian.fisheye;

/**
 * Carries a checked exception out of code that may only throw unchecked ones.
 */
public class RuntimeWrappedException extends RuntimeException {
    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }

    /** Throws the cause when it is of the given type. */
    public <E extends Throwable> void rethrowCause(Class<E> type) throws E {
        // Returns normally when the cause is of another type, so the caller must still deal with
        // this exception.
        if (type.isInstance(getCause())) {
            throw type.cast(getCause());
        }
    }

    /** Throws the cause when it is unchecked, else this. */
    public void rethrowAsRuntime() {
        if (getCause() instanceof RuntimeException) {
            throw (RuntimeException) getCause();
        }
        // Checked causes and Errors are thrown still wrapped.
        throw this;
    }
}
