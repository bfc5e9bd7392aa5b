/*
 * Subclass of RMIException that takes only a message; it has no constructor for a cause, so none
 * gets attached.
 */
package eu.bratavex.rmi.data;

import eu.bratavex.common.rmi.RMIException;

/**
 * Thrown when an mdstore cannot be read, or its backlinks cannot be stored.
 */
public class MDStoreServiceException extends RMIException {

	private static final long	serialVersionUID	= -2750826451972404211L;

	public MDStoreServiceException(final String string) {
		super(string);
	}

}
