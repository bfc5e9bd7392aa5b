package eu.bratavex.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server: serves an in-memory store on 127.0.0.1, port 27017 unless
 * another is given as the first argument, until the process is stopped.
 */
public class MongoServerStandIn {

	public static void main(final String[] args) throws InterruptedException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		// Keeps data only in memory, unlike MongoDB, which persists it to disk.
		final MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

}
