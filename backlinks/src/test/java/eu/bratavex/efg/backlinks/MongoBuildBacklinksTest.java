/*
 * Runs MongoBuildBacklinks against an in-memory MongoDB server started once for the class. The
 * server's address reaches the Spring context through the mongodb.uri system property, which is
 * set before the context is built. Tests seed records with BuildBacklinksExample.store and read
 * results back through readMdStore. They share one builder and one transaction manager bean, so a
 * test that changes their state (the database, the relation limit) restores it in a finally block.
 */
package eu.bratavex.efg.backlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import eu.bratavex.data.mdstore.modular.mongodb.MDStoreTransactionManagerImpl;
import eu.bratavex.rmi.data.MDStoreServiceException;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MongoBuildBacklinksTest {

	/**
	 * Opening tag shared by every record; each record string must close it with </efg:efgEntity>.
	 */
	private static final String EFG = "<efg:efgEntity xmlns:efg=\"http://www.europeanfilmgateway.eu/efg\">";

	private static MongoServer server;
	private static ClassPathXmlApplicationContext context;
	private static MongoBuildBacklinks builder;

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		// The port is read back from the bound address rather than fixed.
		final InetSocketAddress address = server.bind();
		System.setProperty("mongodb.uri", "mongodb://127.0.0.1:" + address.getPort());
		context = new ClassPathXmlApplicationContext("backlinks-context.xml");
		builder = context.getBean(MongoBuildBacklinks.class);
	}

	@AfterClass
	public static void stop() {
		// The context is closed before the server shuts down, so its client disconnects while the
		// server still answers.
		context.close();
		server.shutdown();
	}

	@Test
	public void processWritesBacklinksIntoRelatedRecords() throws Exception {
		final MDStoreTransactionManagerImpl transactionManager = context.getBean(MDStoreTransactionManagerImpl.class);
		final MongoDatabase db = transactionManager.getDb();
		// Seed data: F1 relates to P1 as Director, and P2 relates to F1 as Cast. P1 has no
		// relations of its own, so anything it gains comes from backlinks.
		BuildBacklinksExample.store(db, "md1", Arrays.asList(
				EFG + "<efg:avcreation><efg:identifier>F1</efg:identifier>"
						+ "<efg:title><efg:text>Der Film</efg:text><efg:relation>original</efg:relation></efg:title>"
						+ "<efg:title><efg:text>The Film</efg:text><efg:relation>translated</efg:relation></efg:title>"
						+ "<efg:relPerson><efg:identifier>P1</efg:identifier><efg:type>Director</efg:type></efg:relPerson>"
						+ "</efg:avcreation></efg:efgEntity>",
				EFG + "<efg:person><efg:identifier>P1</efg:identifier></efg:person></efg:efgEntity>",
				EFG + "<efg:person><efg:identifier>P2</efg:identifier>"
						+ "<efg:name part=\"forename\">Forename</efg:name><efg:name part=\"surname\">Surname</efg:name>"
						+ "<efg:relAvcreation><efg:identifier>F1</efg:identifier><efg:type>Cast</efg:type></efg:relAvcreation>"
						+ "</efg:person></efg:efgEntity>"));
		final Map<String, String> done = new HashMap<String, String>();

		builder.process("md1", params -> done.put("called", "yes"));

		final Map<String, String> bodies = new HashMap<String, String>();
		for (DBObject record : db.getCollection(transactionManager.readMdStore("md1"), DBObject.class).find())
			bodies.put((String) record.get("id"), (String) record.get("body"));
		// P1's backlink to F1 must carry the translated title "The Film", not the original "Der
		// Film", and the type Directed instead of Director.
		assertTrue(bodies.get("P1"), bodies.get("P1").contains("<efg:identifier>F1</efg:identifier>"
				+ "<efg:title>The Film</efg:title><efg:type>Directed</efg:type></efg:relAvcreation>"));
		// P2's two name parts must be joined with a space into one name, and Cast must become Cast
		// member.
		assertTrue(bodies.get("F1"), bodies.get("F1").contains("<efg:identifier>P2</efg:identifier>"
				+ "<efg:name>Forename Surname</efg:name><efg:type>Cast member</efg:type></efg:relPerson>"));
		// The callback must have run after a successful build.
		assertEquals("yes", done.get("called"));
	}

	@Test(expected = MDStoreServiceException.class)
	public void processRefusesAnUnknownMdStore() throws Exception {
		// Nothing was stored under this mdId, so it has no metadataManager entry.
		builder.process("unknown", params -> {});
	}

	/**
	 * The timeout turns a hang into a failure instead of stalling the whole build.
	 */
	@Test(timeout = 60000)
	public void processFailsWhenBacklinksCannotBeStored() throws Exception {
		final MDStoreTransactionManagerImpl transactionManager = context.getBean(MDStoreTransactionManagerImpl.class);
		final MongoDatabase db = transactionManager.getDb();
		// More relations than the writer's queue holds, so producers would block on a dead writer.
		final StringBuilder relations = new StringBuilder();
		// Adds 600 relations on the one film, to P0 through P599.
		for (int i = 0; i < 600; i++)
			relations.append("<efg:relPerson><efg:identifier>P" + i + "</efg:identifier><efg:type>Cast</efg:type></efg:relPerson>");
		BuildBacklinksExample.store(db, "md2", Arrays.asList(
				EFG + "<efg:avcreation><efg:identifier>F1</efg:identifier>" + relations + "</efg:avcreation></efg:efgEntity>"));
		// The swapped database fails only updateOne on collections whose names end in "backlinks";
		// reads and all other writes still reach the real database.
		transactionManager.setDb(failingBacklinkWrites(db));
		try {
			// The callback fails the test if process reports success.
			builder.process("md2", params -> fail("a failed write was reported as done"));
			fail("a failed write was not reported");
		} catch (MDStoreServiceException e) {
			// The MongoException's message must survive into the MDStoreServiceException's
			// message.
			assertTrue(e.getMessage(), e.getMessage().contains("connection dropped"));
		} finally {
			// The transaction manager is the context's bean, shared with the other tests, so its
			// real database must be put back even when assertions fail.
			transactionManager.setDb(db);
		}
	}

	@Test
	public void updateLinksSkipsPresentTargetsAndStopsAtTheLimit() {
		final String body = EFG + "<efg:person><efg:identifier>P1</efg:identifier>"
				+ "<efg:relAvcreation><efg:identifier>F1</efg:identifier></efg:relAvcreation></efg:person></efg:efgEntity>";
		// The body already links F1. With a limit of 2 and links to F1, F2 and F3, the expected
		// result is F1 once, F2 added and F3 left out.
		builder.setMAX_NUMBER_OF_RELS(2);
		try {
			final String updated = builder.updateLinks("P1", body,
					Arrays.asList(link("F1", null), link("F2", null), link("F3", null)));
			// Split pieces minus one counts the occurrences: exactly one F1 identifier means the
			// existing link was not duplicated.
			assertEquals(1, updated.split("<efg:identifier>F1<").length - 1);
			assertTrue(updated, updated.contains("<efg:identifier>F2<"));
			assertFalse(updated, updated.contains("<efg:identifier>F3<"));
		} finally {
			// Resets the limit to 1000 for the other tests that share the builder.
			builder.setMAX_NUMBER_OF_RELS(1000);
		}
	}

	@Test
	public void updateLinksAddsItemTypesOnlyToRelationsWithoutThem() {
		final String body = EFG + "<efg:person><efg:identifier>P1</efg:identifier>"
				+ "<efg:relAvcreation><efg:identifier>F1</efg:identifier></efg:relAvcreation>"
				+ "<efg:relAvcreation><efg:identifier>F2</efg:identifier><efg:itemType>Film</efg:itemType></efg:relAvcreation>"
				+ "</efg:person></efg:efgEntity>";
		// Both links carry Video; F1's relation has no itemType, while F2's already has Film.
		final List<String> itemTypes = Arrays.asList("Video");

		final String updated = builder.updateLinks("P1", body, Arrays.asList(link("F1", itemTypes), link("F2", itemTypes)));

		// The added element is marked generated="true" and declares the efg namespace on itself.
		assertTrue(updated, updated.contains("<efg:identifier>F1</efg:identifier>"
				+ "<efg:itemType xmlns:efg=\"http://www.europeanfilmgateway.eu/efg\" generated=\"true\">Video</efg:itemType>"
				+ "</efg:relAvcreation>"));
		// Video appears exactly once, so F2's existing Film type blocked the addition there.
		assertEquals(1, updated.split("Video").length - 1);
	}

	/**
	 * Dynamic proxies pass every call to the real database; the collections it returns are wrapped
	 * as well when their names end in "backlinks".
	 */
	private static MongoDatabase failingBacklinkWrites(final MongoDatabase db) {
		return (MongoDatabase) Proxy.newProxyInstance(MongoDatabase.class.getClassLoader(), new Class<?>[] { MongoDatabase.class },
				(proxy, method, args) -> {
					final Object result = method.invoke(db, args);
					// Only getCollection returns a MongoCollection on MongoDatabase, and its first
					// argument is the name, so the cast runs only after the instanceof check.
					if (!(result instanceof MongoCollection) || !((String) args[0]).endsWith("backlinks"))
						return result;
					return Proxy.newProxyInstance(MongoCollection.class.getClassLoader(), new Class<?>[] { MongoCollection.class },
							(collectionProxy, collectionMethod, collectionArgs) -> {
								// Fails with the message the test later looks for.
								if ("updateOne".equals(collectionMethod.getName()))
									throw new MongoException("connection dropped");
								return collectionMethod.invoke(result, collectionArgs);
							});
				});
	}

	/**
	 * Builds a link with the fields the tests give updateLinks: target id, relation element name,
	 * a fixed Director type and item types.
	 */
	private static DBObject link(final String target, final List<String> itemTypes) {
		return new BasicDBObject("target", target).append("type", "relAvcreation").append("elementType", "Director")
				.append("itemTypes", itemTypes);
	}

}
