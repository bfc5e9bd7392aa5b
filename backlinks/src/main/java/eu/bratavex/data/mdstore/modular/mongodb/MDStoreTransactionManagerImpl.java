/*
 * Finds, in the metadataManager collection of the database given through setDb, which collection
 * holds an mdstore's current records. setDb must be called before readMdStore. The entries it
 * reads are the ones BuildBacklinksExample.store writes.
 */
package eu.bratavex.data.mdstore.modular.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoDatabase;

import eu.bratavex.rmi.data.MDStoreServiceException;

/**
 * Knows which collection holds the current records of each mdstore: the metadataManager
 * collection keeps one document per mdstore, {mdId, currentId}.
 */
public class MDStoreTransactionManagerImpl {

	private MongoDatabase db;

	/**
	 * Returns the name of the collection that holds the current records of the mdstore.
	 */
	public String readMdStore(final String mdId) throws MDStoreServiceException {
		// Takes the first matching document; if several entries share the mdId, which one comes
		// back depends on the server's order.
		final DBObject entry = db.getCollection("metadataManager", DBObject.class)
				.find(new BasicDBObject("mdId", mdId)).first();
		if (entry == null)
			throw new MDStoreServiceException("mdstore " + mdId + " not found");
		// An entry without a currentId field gives null here, not the exception.
		return (String) entry.get("currentId");
	}

	public MongoDatabase getDb() {
		return db;
	}

	public void setDb(final MongoDatabase db) {
		this.db = db;
	}

}
