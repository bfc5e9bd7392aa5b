/*
 * Runs both ends of a JAX-WS SOAP exchange in one process. publish starts an endpoint backed by
 * PrintingSubmitter, connect builds a client proxy from that endpoint's WSDL, and main sends the
 * command-line records through it. The endpoint must be published before connect, since the proxy
 * fetches the WSDL from the running address. A refusal thrown by the service reaches the client as
 * MetadataSubmitterException.
 */
package eu.bratavex.efg.mdeditor.rmi;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

/**
 * Publishes a small MetadataSubmitterService on 127.0.0.1 (port from the submitter.port system
 * property, 8088 by default), then submits the format and the record files given on the command
 * line through a client proxy and prints the answer.
 * Usage: MetadataSubmitterExample mdFormat [record.xml ...]
 */
public class MetadataSubmitterExample {

	/**
	 * The receiving service's part: prints what it received and refuses a blank format.
	 */
	@WebService(endpointInterface = "eu.bratavex.efg.mdeditor.rmi.MetadataSubmitterService", serviceName = "MetadataSubmitterService")
	public static class PrintingSubmitter implements MetadataSubmitterService {

		@Override
		public boolean submit(final String mdFormat, final List<String> records) throws MetadataSubmitterException {
			// A whitespace-only format counts as blank because of the trim.
			if (mdFormat == null || mdFormat.trim().isEmpty())
				throw new MetadataSubmitterException("mdFormat is blank");
			System.out.println("received " + records.size() + " records in format " + mdFormat);
			for (String record : records)
				System.out.println(record);
			// Every accepted submission answers true.
			return true;
		}

	}

	public static Endpoint publish(final String address) {
		return Endpoint.publish(address, new PrintingSubmitter());
	}

	public static MetadataSubmitterService connect(final String address) throws MalformedURLException {
		// The QName must match the namespace and service name in the published WSDL; the service
		// name is the one set on PrintingSubmitter's annotation.
		return Service.create(new URL(address + "?wsdl"),
				new QName("http://rmi.mdeditor.efg.bratavex.eu/", "MetadataSubmitterService"))
				.getPort(MetadataSubmitterService.class);
	}

	public static void main(final String[] args) throws IOException {
		final String address = "http://127.0.0.1:" + System.getProperty("submitter.port", "8088") + "/submitter";
		final Endpoint endpoint = publish(address);
		try {
			final List<String> records = new ArrayList<String>();
			// File paths start at index 1 because args[0] is the format; with no arguments, the
			// submit call's args[0] throws.
			for (int i = 1; i < args.length; i++)
				records.add(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
			System.out.println("answer: " + connect(address).submit(args[0], records));
		} catch (MetadataSubmitterException e) {
			System.out.println("refused: " + e.getMessage());
		} finally {
			// Stopping the endpoint in finally frees the port even when reading a file or the call
			// fails.
			endpoint.stop();
		}
	}

}
