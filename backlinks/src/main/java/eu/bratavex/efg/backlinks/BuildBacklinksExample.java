/*
 * Command-line driver that loads the Spring context from backlinks-context.xml and, if record
 * files are given, replaces the mdstore's records with them. It then runs
 * MongoBuildBacklinks.process on the mdId and prints each stored body. store writes the
 * metadataManager entry that readMdStore later reads, so a new mdstore needs store before process.
 * An unknown mdstore ends the program with status 1.
 */
package eu.bratavex.efg.backlinks;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;

import eu.bratavex.data.mdstore.modular.mongodb.MDStoreTransactionManagerImpl;
import eu.bratavex.rmi.data.MDStoreServiceException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.xml.sax.InputSource;

/**
 * Does the calling service's part: stores the XML record files given after the mdId as the
 * mdstore's current records, builds the backlinks and prints every record.
 * Usage: BuildBacklinksExample mdId [record.xml ...]
 */
public class BuildBacklinksExample {

	public static void main(final String[] args) throws IOException, XPathExpressionException {
		// With no arguments at all this throws ArrayIndexOutOfBoundsException.
		final String mdId = args[0];
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"backlinks-context.xml")) {
			final MDStoreTransactionManagerImpl transactionManager = context
					.getBean(MDStoreTransactionManagerImpl.class);
			// With only the mdId, the records already stored are processed as they are.
			if (args.length > 1) {
				final List<String> bodies = new ArrayList<String>();
				for (int i = 1; i < args.length; i++)
					bodies.add(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
				store(transactionManager.getDb(), mdId, bodies);
			}
			try {
				context.getBean(MongoBuildBacklinks.class).process(mdId,
						params -> System.out.println("backlinks built for mdstore " + mdId));
				// readMdStore is asked again after process, so the printed collection is whichever
				// one the metadataManager entry names at that point.
				for (DBObject record : transactionManager.getDb()
						.getCollection(transactionManager.readMdStore(mdId), DBObject.class).find())
					System.out.println(record.get("body"));
			} catch (MDStoreServiceException e) {
				System.err.println(e.getMessage());
				// System.exit ends the JVM at once, so the try-with-resources close of the context
				// does not run on this path.
				System.exit(1);
			}
		}
	}

	/**
	 * Replaces the current records of the mdstore with the given bodies, each stored as {id,
	 * originalId, body} under the identifier of its record-type element.
	 */
	public static void store(final MongoDatabase db, final String mdId, final List<String> bodies)
			throws XPathExpressionException {
		// For example, mdId "md1" gives the collection "md1_current".
		final String currentId = mdId + "_current";
		// Upsert: this creates the entry for a new mdId and overwrites currentId for an existing
		// one.
		db.getCollection("metadataManager", DBObject.class).replaceOne(new BasicDBObject("mdId", mdId),
				new BasicDBObject("mdId", mdId).append("currentId", currentId), new ReplaceOptions().upsert(true));
		final MongoCollection<DBObject> records = db.getCollection(currentId, DBObject.class);
		// Dropping first makes this a replacement rather than an append, so all records previously
		// in that collection are lost.
		records.drop();
		// Selects the identifier child of the first element under efgEntity, matching by local
		// name so the namespace prefix doesn't matter. For example,
		// <efg:person><efg:identifier>P1… gives P1. A record without that element gets an empty
		// id.
		final XPathExpression originalId = XPathFactory.newInstance().newXPath()
				.compile("normalize-space(//*[local-name()='efgEntity']/*[1]/*[local-name()='identifier'])");
		for (String body : bodies) {
			// Each body is parsed on its own; malformed XML throws XPathExpressionException after
			// the drop and after the earlier inserts.
			final String id = originalId.evaluate(new InputSource(new StringReader(body)));
			records.insertOne(new BasicDBObject("id", id).append("originalId", id).append("body", body));
		}
	}

}
