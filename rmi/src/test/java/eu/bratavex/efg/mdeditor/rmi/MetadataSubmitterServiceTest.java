/*
 * Publishes the example service on a free port and checks through the client proxy that a normal
 * submit returns true and that a blank format comes back as MetadataSubmitterException with its
 * message intact.
 */
package eu.bratavex.efg.mdeditor.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.xml.ws.Endpoint;

import org.junit.Test;

public class MetadataSubmitterServiceTest {

	@Test
	public void submitRoundTripsThroughTheClientProxy() throws Exception {
		final String address;
		// Port 0 lets the operating system pick a free port; the socket is closed right away so
		// the endpoint can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			address = "http://127.0.0.1:" + socket.getLocalPort() + "/submitter";
		}
		final Endpoint endpoint = MetadataSubmitterExample.publish(address);
		try {
			final MetadataSubmitterService service = MetadataSubmitterExample.connect(address);
			assertTrue(service.submit("efg", Arrays.asList("<record>1</record>", "<record>2</record>")));
			try {
				// A single space is blank once trimmed.
				service.submit(" ", Arrays.asList("<record>1</record>"));
				fail("a blank format must be refused");
			} catch (MetadataSubmitterException e) {
				assertEquals("mdFormat is blank", e.getMessage());
			}
		} finally {
			endpoint.stop();
		}
	}

}
