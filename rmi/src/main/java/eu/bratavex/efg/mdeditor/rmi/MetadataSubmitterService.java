/*
 * Declares a JAX-WS service contract that takes metadata records in a named format.
 */
package eu.bratavex.efg.mdeditor.rmi;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface MetadataSubmitterService {

	/**
	 * The WebParam names, not the Java parameter names, set the message element names.
	 */
	@WebMethod
	boolean submit(@WebParam(name = "mdFormat") String mdFormat, @WebParam(name = "records") List<String> records) throws MetadataSubmitterException;

}
