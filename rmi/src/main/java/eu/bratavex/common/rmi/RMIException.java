/*
 * Checked base exception holding a message and, through the second constructor, a cause;
 * MDStoreServiceException extends it.
 */
package eu.bratavex.common.rmi;

/**
 * Checked exception that the remote services' faults extend.
 */
public class RMIException extends Exception {

	private static final long	serialVersionUID	= 4137504917468021533L;

	public RMIException(final String string) {
		super(string);
	}

	public RMIException(final String string, final Throwable e) {
		super(string, e);
	}

}
