/*
 * Signals a failed metadata submission; both constructors pass the message, and optionally a
 * wrapped exception, straight to RMIException.
 */
package eu.bratavex.efg.mdeditor.rmi;

import eu.bratavex.common.rmi.RMIException;

public class MetadataSubmitterException extends RMIException {

	private static final long	serialVersionUID	= -8869309994270809701L;

	public MetadataSubmitterException(final String string) {
		super(string);
	}

	public MetadataSubmitterException(final String string, final Exception e) {
		super(string, e);
	}

}
