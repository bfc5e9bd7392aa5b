/*
 * Builds inverse links ("backlinks") for the records of a MongoDB-backed metadata store and writes
 * them back into each record's XML body. process runs two parallel phases in a fixed order. In the
 * first phase, parseLinks streams every record body and turns each outgoing relation into a $push
 * upsert. These upserts go onto a bounded queue that a single background thread drains into the
 * "<internalId>backlinks" collection, and a sentinel object stops that thread. In the second
 * phase, each backlinks document is handed to fixLinks, which rewrites the matching record through
 * updateLinks by inserting template-rendered links and generated itemType elements that the record
 * lacks. XML factories, transformer and builder are kept in ThreadLocals so each worker thread
 * uses its own instance.
 */
package eu.bratavex.efg.backlinks;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import eu.bratavex.data.mdstore.modular.action.DoneCallback;
import eu.bratavex.data.mdstore.modular.mongodb.MDStoreTransactionManagerImpl;
import eu.bratavex.rmi.data.MDStoreServiceException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.conversions.Bson;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MongoBuildBacklinks {

	private static final Log log = LogFactory
			.getLog(MongoBuildBacklinks.class);

	/**
	 * Capacity of each executor's work queue; with CallerRunsPolicy a full queue makes the
	 * submitting loop run the task itself, which throttles the find() iteration.
	 */
	private final int queueSize = 80;
	/**
	 * Used as both core and maximum pool size, so each executor has a fixed number of worker
	 * threads.
	 */
	private final int cpus = Runtime.getRuntime().availableProcessors();

	/**
	 * Shared by parseLinks, updateLinks and fragment; each pool thread lazily creates its own
	 * factory on first get().
	 */
	private final ThreadLocal<XMLInputFactory> factory = new ThreadLocal<XMLInputFactory>() {
		protected XMLInputFactory initialValue() {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// records come from harvested sources: never resolve external entities
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			return inputFactory;
		}
	};

	private final ThreadLocal<XMLOutputFactory> outputFactory = new ThreadLocal<XMLOutputFactory>() {
		protected XMLOutputFactory initialValue() {
			return XMLOutputFactory.newInstance();
		}
	};

	/**
	 * The XML declaration is omitted so serialized output can be embedded inside another document.
	 */
	private final ThreadLocal<Transformer> serializer = new ThreadLocal<Transformer>() {
		protected Transformer initialValue() {
			TransformerFactory factory = TransformerFactory.newInstance();
			try {
				Transformer trans = factory.newTransformer();
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				return trans;
			} catch (TransformerConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
	};

	/**
	 * Per-thread builder used by createLinksParams to create empty DOM documents.
	 */
	private final ThreadLocal<DocumentBuilder> docBuilder = new ThreadLocal<DocumentBuilder>() {
		protected DocumentBuilder initialValue() {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			try {
				return dbfac.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
	};

	/**
	 * Compared by identity (==) in the background writer, so the exact instance must be queued to
	 * stop it; its null find/update never reach Mongo.
	 */
	public UpdateOperation sentinel = new UpdateOperation(null, null);

	@Autowired
	private MDStoreTransactionManagerImpl transactionManager;

	private BacklinkTypeMatcher backlinkTypeMatcher;

	/**
	 * Upper bound on how many entries of a record's link list updateLinks inspects; with 1500
	 * links and the default, only indexes 0–999 are considered.
	 */
	private int MAX_NUMBER_OF_RELS = 1000;

	/**
	 * Exact, case-sensitive element local names that parseLinks treats as relation elements;
	 * normalizeRecordType also takes its spelling from here.
	 */
	private List<String> relationTypes = new ArrayList<String>();

	private Resource fixLinksXslt;

	private StringTemplate backlinkTemplate;

	/**
	 * Local names of entity elements whose end tag triggers insertion of missing backlinks in
	 * updateLinks.
	 */
	private Set<String> entityTypes;

	/**
	 * Ordered list of title types for moreSpecific: a later position counts as more specific.
	 */
	private List<String> titleTypes;

	/**
	 * The phases must run in this order: the backlinks collection is complete only after the
	 * writer thread has joined, and only then can fixLinks read it.
	 */
	public void process(final String mdId, final DoneCallback doneCallback)
			throws MDStoreServiceException {
		try {
			log.debug("generating backlink for mdstore ID:" + mdId);
			ThreadPoolExecutor executor = createExecutor();

			String internalId = transactionManager.readMdStore(mdId);

			MongoDatabase db = transactionManager.getDb();
			MongoCollection<DBObject> backlinks = db.getCollection(
					internalId + "backlinks", DBObject.class);
			// The collection is emptied and then dropped, so the index created right after starts
			// on a fresh collection.
			backlinks.deleteMany(new BasicDBObject());

			// Capacity 500: emitBacklink blocks when the queue is full, which keeps parsing tasks
			// no faster than the single writer.
			final BlockingQueue<UpdateOperation> emitQueue = new ArrayBlockingQueue<UpdateOperation>(
					500);

			MongoCollection<DBObject> data = db.getCollection(internalId,
					DBObject.class);
			// Record count, used only to scale the progress step in fixLinks.
			long size = data.count();
			double currentPosition = 0;
			backlinks.drop();
			backlinks.createIndex(new BasicDBObject("id", 1));
			data.createIndex(new BasicDBObject("id", 1));
			data.createIndex(new BasicDBObject("originalId", 1));

			log.info("start background updating thread");
			// Once set, the writer skips every later operation, so this holds the first write
			// failure.
			final AtomicReference<RuntimeException> writeFailure = new AtomicReference<RuntimeException>();
			Thread backgroundUpdating = startBackgroundUpdating(emitQueue,
					backlinks, writeFailure);

			log.debug("start parsing links");
			currentPosition = parseLinks(currentPosition, executor, data,
					emitQueue);

			// Shutdown lets already queued parse tasks finish, and the wait is bounded to ten
			// minutes.
			executor.shutdown();
			executor.awaitTermination(10, TimeUnit.MINUTES);

			log.debug("finish parallel part: grouping " + executor.isShutdown());

			// no more backlinks to be emitted. stop the background thread
			emitQueue.put(sentinel);
			// The sentinel is queued after parsing has ended, so by FIFO order it is taken last;
			// joining guarantees every upsert is done before the backlinks are read.
			backgroundUpdating.join();
			// A write failure aborts before the fix phase, so no record is rewritten from an
			// incomplete backlinks collection.
			if (writeFailure.get() != null)
				throw new MDStoreServiceException("cannot store backlinks of mdstore " + mdId + ": "
						+ writeFailure.get().getMessage());
			log.debug("finish background backlinks storing");
			// A shut-down executor cannot accept new tasks, so the fix phase needs a fresh pool.
			executor = createExecutor();
			log.debug("new executor " + executor.isShutdown());

			fixLinks(data, size, backlinks, executor, currentPosition);
			log.debug("waiting for other executor");
			executor.shutdown();
			executor.awaitTermination(10, TimeUnit.MINUTES);

			log.debug("finish parallel part: fixing");

			backlinks.createIndex(new BasicDBObject("id", 1));
			data.createIndex(new BasicDBObject("id", 1));
			data.createIndex(new BasicDBObject("originalId", 1));

			Map<String, String> paramsOut = new HashMap<String, String>();

			// The callback receives an empty parameter map.
			doneCallback.call(paramsOut);

		} catch (InterruptedException e) {
			// Interruption during queue put, join or termination wait is rethrown unchecked.
			throw new IllegalStateException(e);
		}

	}

	private void fixLinks(MongoCollection<DBObject> data, long size,
			MongoCollection<DBObject> backlinks, ThreadPoolExecutor executor,
			double currentPosition) {
		// Progress step per backlink document; with 0 backlinks it is Infinity (or NaN when size
		// is also 0), but then the loop never runs.
		double step = (1.0 * size) / backlinks.count();

		log.debug("FIXLINKS");
		for (final DBObject link : backlinks.find()) {
			log.debug("FIXING LINK " + link);
			try {
				// Each task catches Throwable, so a failure on one record is only logged and the
				// other tasks continue.
				executor.submit(() -> {
					try {
						@SuppressWarnings("unchecked")
						List<DBObject> links = (List<DBObject>) link.get("links");
						fixLinks(data, (String) link.get("id"), links);
					} catch (Throwable e1) {
						log.warn("problems fixing", e1);
					}
				});

				// currentPosition is a by-value parameter, so this increment stays local to the
				// method.
				currentPosition += step;
			} catch (Throwable e) {
				log.warn("problems fixing", e);
			}
		}
		log.debug("FINISH FIXLINKS");
	}

	/**
	 * Submits one parse task per record and returns the position advanced by one per record
	 * submitted.
	 */
	private double parseLinks(double currentPosition,
			ThreadPoolExecutor executor, MongoCollection<DBObject> data,
			final BlockingQueue<UpdateOperation> emitQueue) {
		for (final DBObject current : data.find()) {
			try {
				executor.submit(() -> {
					parseLinks((String) current.get("body"), emitQueue);
				});

				currentPosition += 1;

			} catch (Throwable e) {
				log.warn("problems parsing", e);
			}
		}
		return currentPosition;
	}

	public boolean isEfgEntity(StartElement element) {
		return isEfgEntity(element.getName());
	}

	public boolean isEfgEntity(EndElement element) {
		return isEfgEntity(element.getName());
	}

	/**
	 * Membership test on the local name only; the namespace is ignored.
	 */
	public boolean isEfgEntity(QName name) {
		return entityTypes.contains(name.getLocalPart());
	}

	public boolean isRelation(XMLEvent event) {
		if (event.isStartElement())
			return isRelation(event.asStartElement());

		return false;
	}

	/**
	 * Matches only end elements, using the same "rel" prefix rule as starts.
	 */
	public boolean isEndRelation(XMLEvent event) {
		if (event.isEndElement())
			return isRelation(event.asEndElement());

		return false;
	}

	public boolean isRelation(StartElement element) {
		return isRelation(element.getName());
	}

	public boolean isRelation(EndElement element) {
		return isRelation(element.getName());
	}

	/**
	 * Case-sensitive prefix test: "relPerson" and "relation" both match, "Relation" does not.
	 */
	public boolean isRelation(QName name) {
		return name.getLocalPart().startsWith("rel");
	}

	public XMLEventReader fragment(String source) throws XMLStreamException {
		return fragment(factory.get().createXMLEventReader(
				new StringReader(source)));
	}

	/**
	 * Start- and end-document events are filtered out so the fragment can be spliced into an
	 * ongoing writer stream without emitting a second document start.
	 */
	public XMLEventReader fragment(XMLEventReader reader)
			throws XMLStreamException {
		return factory.get().createFilteredReader(reader, new EventFilter() {

			@Override
			public boolean accept(XMLEvent evt) {
				return !evt.isStartDocument() && !evt.isEndDocument();
			}
		});
	}

	/**
	 * A new template is built from the configured template text on each call, so attributes set
	 * for one link never mix with another's and concurrent tasks never share one instance.
	 */
	public String linkToFragment(DBObject link) {
		StringTemplate template = new StringTemplate(
				backlinkTemplate.getTemplate());
		template.setAttribute("relType", prepareValueForTemplate(link.get("type")));
		template.setAttribute("targetId", prepareValueForTemplate(link.get("target")));
		template.setAttribute("title", prepareValueForTemplate(link.get("title")));
		template.setAttribute("name", prepareValueForTemplate(link.get("name")));
		// The rendered "type" is the inverse of the link's element type, as mapped by
		// backlinkTypeMatcher.
		template.setAttribute("type", prepareValueForTemplate(backlinkTypeMatcher.getInverseType(link.get("elementType").toString())));
		template.setAttribute("itemTypes", prepareValueForTemplate(link.get("itemTypes")));

		String res = template.toString();
		if (log.isDebugEnabled())
			log.debug("UPDATING adding link: " + res.replaceAll("\n", ""));

		return res;
	}

	/**
	 * Only Strings are escaped, with XML 1.1 rules, because the rendered template is parsed back
	 * by fragment; "Tom & Jerry" becomes "Tom &amp; Jerry". Non-strings such as the itemTypes list
	 * pass through unchanged.
	 */
	private Object prepareValueForTemplate(Object obj) {
		if (obj instanceof String) {
			return StringEscapeUtils.escapeXml11(obj.toString());
		} else
			return obj;
	}

	/**
	 * Peeks instead of consuming, so the text event still flows through the caller's loop and is
	 * written out. The result is null when the identifier's next event is not text.
	 */
	private String maybeIdentifier(XMLEventReader reader, XMLEventWriter writer,
			XMLEvent event) throws XMLStreamException {
		if (event.isStartElement()
				&& event.asStartElement().getName().getLocalPart()
						.equalsIgnoreCase("identifier")) {
			XMLEvent next = reader.peek();
			if (next.isCharacters()) {
				return next.asCharacters().getData().trim();
			}
		}
		return null;
	}

	/**
	 * Linear scan that returns the first link whose target equals the id; a null id never matches,
	 * so the result is null.
	 */
	public DBObject findLink(String currentRelId, List<DBObject> links) {
		for (DBObject link : links) {
			if (link.get("target").equals(currentRelId))
				return link;
		}
		return null;
	}

	/**
	 * Adds the missing backlinks to a document and the generated item types
	 * to its relations that have none.
	 * 
	 * @param id
	 *            the identifier of the object
	 */

	public String updateLinks(String id, String body, List<DBObject> links) {
		log.debug("UPDATING links " + id);
		// The body is copied event by event while flags track whether the stream is inside a
		// relation, its identifier, and whether it already has an itemType.
		try {
			StringWriter res = new StringWriter();

			XMLEventReader reader = factory.get().createXMLEventReader(
					new StringReader(body));
			XMLEventWriter writer = outputFactory.get().createXMLEventWriter(
					res);

			// Identifiers seen inside relations; those targets are not added again as backlinks.
			Set<String> present = new HashSet<String>();
			boolean inRelation = false;
			boolean hasItemType = false;
			String currentRelId = null;
			XMLEvent event = null;
			while (!((event = reader.nextEvent()).isEndDocument())) {

				if (isRelation(event)) {
					inRelation = true;
					hasItemType = false;
					currentRelId = null;
				} else if (isEndRelation(event)) {
					inRelation = false;

					// Generated itemTypes are written before the end tag, because the event itself
					// is added only at the bottom of the loop. For
					// <relPerson><identifier>X</identifier></relPerson> with a link to X carrying
					// ["film"], this yields <efg:itemType generated="true">film</efg:itemType> as
					// the last child.
					if (!hasItemType) {
						DBObject obj = findLink(currentRelId, links);
						if (obj != null) {
							Object itemTypes = obj.get("itemTypes");
							if (itemTypes != null) {
								for (String itemType : (List<String>) itemTypes) {
									writer.add(fragment(
											"<efg:itemType xmlns:efg=\"http://www.europeanfilmgateway.eu/efg\" generated=\"true\">"
													+ itemType
													+ "</efg:itemType>"));
								}
							}
						}
					}
				}

				// inRelation has already been cleared for a relation end tag, so that event is not
				// scanned for an identifier.
				if (inRelation) {
					String relId = maybeIdentifier(reader, writer, event);
					if (relId != null) {
						currentRelId = relId;
						present.add(relId);
					}
					if (event.isStartElement()
							&& event.asStartElement().getName().getLocalPart()
									.equalsIgnoreCase("itemType")) {
						hasItemType = true;
					}

				}

				if (event.isEndElement()) {
					EndElement end = event.asEndElement();

					// Missing links are appended just before the entity's end tag, so they land
					// inside the entity. Only identifiers met earlier in the stream count as
					// present.
					if (isEfgEntity(end)) {
						log.debug("UPDATING end element is efgEntity");
						for (int i = 0; i < Math.min(links.size(),
								MAX_NUMBER_OF_RELS); i++) {
							DBObject link = links.get(i);
							if (!present.contains(link.get("target"))) {
								writer.add(fragment(linkToFragment(link)));
							}
						}

					}
				}
				// The original event is always written, after any inserted fragments.
				writer.add(event);
			}
			// Closing flushes the writer; fixLinks compares the result with the original body.
			writer.close();
			return res.toString();

		} catch (Exception e) {
			// Any parsing or writing failure is rethrown unchecked and is logged by the fix task's
			// catch.
			throw new IllegalStateException(e);
		}

	}

	protected Document createLinksParams(List<DBObject> links)
			throws ParserConfigurationException {
		Document doc = docBuilder.get().newDocument();
		createLinksParams(links, doc);
		return doc;
	}

	protected Document createLinksParams(List<DBObject> links, Document doc)
			throws ParserConfigurationException {
		return createLinksParams(links, doc, doc);
	}

	/**
	 * Builds <links><link target=".." type=".."/>..</links> under container; name and title
	 * attributes are set only when present in the link.
	 */
	protected Document createLinksParams(List<DBObject> links, Document doc,
			Node container) throws ParserConfigurationException {
		Element root = doc.createElement("links");
		container.appendChild(root);
		for (DBObject link : links) {
			Element node = doc.createElement("link");
			node.setAttribute("target", (String) link.get("target"));
			node.setAttribute("type", (String) link.get("type"));

			Arrays.asList("name", "title").stream()
					.filter(attr -> link.get(attr) != null)
					.forEach(attr -> node.setAttribute(attr, (String) link.get(attr)));
			
			root.appendChild(node);
		}
		return doc;
	}

	/**
	 * On a transformer failure the error is logged and an empty string is returned.
	 */
	protected String serialize(Node doc) {
		try {
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			serializer.get().transform(source, result);
			return sw.toString();
		} catch (TransformerException e) {
			log.warn("cannot serialize", e);
			return "";
		}
	}

	/**
	 * A null old is always replaced and a null next never replaces. Otherwise the later lowercased
	 * position wins: with ["working","original"], "Original" beats "working" (1 > 0). An unknown
	 * type has index -1 and never beats a known one, so list entries must be lowercase to match.
	 */
	public boolean moreSpecific(String next, String old, List<String> categories) {
		if (old == null)
			return true;
		if (next == null)
			return false;

		return categories.indexOf(next.toLowerCase()) > categories
				.indexOf(old.toLowerCase());

	}

	/**
	 * Single streaming pass over a record that collects its identifier, type, person name or best
	 * title, and its relations. Backlinks are emitted only after the whole record parses.
	 */
	private void parseLinks(final String record,
			final BlockingQueue<UpdateOperation> emitQueue) {
		String recordId = null;
		String recordType = null;
		String relType = null;
		List<ToEmit> toEmit = new ArrayList<ToEmit>();
		Map<String, String> params = new HashMap<String, String>();
		String firstName = null;
		// Empty by default, so a person with only a forename gets "John " as name.
		String lastName = "";
		String title = null;
		String titleType = null;
		Stack<String> elementStack = new Stack<String>();
		// "/" marks the bottom, so the stack mirrors open elements and grandParent can look two
		// levels up.
		elementStack.push("/");
		try {

			XMLStreamReader parser = factory.get().createXMLStreamReader(
					new StreamSource(new StringReader(record)));
			int event;
			while (parser.hasNext()) {

				if ((event = parser.next()) == XMLEvent.END_ELEMENT) {
					pop(elementStack);
					continue;
				}

				if (event == XMLEvent.START_ELEMENT) {
					String localName = parser.getLocalName();
					push(elementStack, localName);

					// efgEntity start: its first child element gives the record type
					if ("efgEntity".equalsIgnoreCase(localName)) {
						// The first child element of efgEntity gives the record type. It is
						// consumed here and pushed, so it is not inspected further as a local
						// name.
						while (parser.hasNext()) {
							if ((event = parser.next()) == XMLEvent.START_ELEMENT) {
								recordType = parser.getLocalName();
								relType = normalizeRecordType(recordType);
								push(elementStack, recordType);
								break;
							}
						}
					}

					// For <efgEntity><avcreation><identifier> the stack is [/, efgEntity,
					// avcreation, identifier], and grandParent returns index 1, "efgEntity". Only
					// this identifier becomes the record id.
					if ("identifier".equalsIgnoreCase(localName)
							&& "efgEntity".equalsIgnoreCase(grandParent(elementStack))) {
						parser.next();
						recordId = parser.getText();
					} else if ("identifier".equalsIgnoreCase(localName)) {
						parser.next();
					} else if ("person".equalsIgnoreCase(recordType)) {

						if ("name".equalsIgnoreCase(localName)) {
							// The part attribute chooses the slot: "forename"/"Forename(s)" fill
							// the first name, "surname"/"Family Name"/"stem" fill the last name.
							String part = parser.getAttributeValue(null, "part");

							parser.next();
							String value = parser.getText();
							if (value != null)
								value = value.trim();
							if ("forename".equalsIgnoreCase(part)
									|| "Forename(s)".equalsIgnoreCase(part))
								firstName = value;
							else if ("surname".equalsIgnoreCase(part)
									|| "Family Name".equalsIgnoreCase(part)) {
								lastName = value;
							} else if ("stem".equalsIgnoreCase(part))
								lastName = value;
						}
					} else if (isCreation(recordType)
							&& "title".equalsIgnoreCase(localName)) {
						// Reads the text and relation children up to </title>; missing values
						// become "n/a". The first title is always taken, and a later one replaces
						// it only when its type is more specific.
						String tmpTitle = null;
						String tmpType = null;
						while (parser.hasNext()) {
							if ((event = parser.next()) == XMLEvent.START_ELEMENT) {
								push(elementStack, parser.getLocalName());

								if ("text".equalsIgnoreCase(parser.getLocalName())) {
									event = parser.next();
									if (event == XMLEvent.CHARACTERS) {
										tmpTitle = parser.getText();
									}
								} else if ("relation".equalsIgnoreCase(parser
										.getLocalName())) {
									event = parser.next();

									if (event == XMLEvent.CHARACTERS) {
										tmpType = parser.getText();
									}
								}
							} else if (event == XMLEvent.END_ELEMENT) {
								pop(elementStack);
								if ("title".equalsIgnoreCase(parser.getLocalName())) {
									tmpType = tmpType == null ? "n/a" : tmpType.trim();
									tmpTitle = tmpTitle == null ? "n/a" : tmpTitle
											.trim();

									if (moreSpecific(tmpType, titleType,
											titleTypes)) {
										title = tmpTitle;
										titleType = tmpType;
									}
									break;
								}
							}
						}

					}

					// relation element: collect the target identifier and its element type
					if (relationTypes.contains(localName)) {
						ToEmit nextEmission = null;
						while (parser.hasNext()) {
							if ((event = parser.next()) == XMLEvent.START_ELEMENT) {
								push(elementStack, parser.getLocalName());
								if ("identifier".equalsIgnoreCase(parser.getLocalName())) {
									parser.next();
									nextEmission = new ToEmit(parser.getText().trim(), "n/a");
								} else if ("type".equalsIgnoreCase(parser.getLocalName())) {
									parser.next();
									nextEmission.setElementType(parser.getText().trim());

									toEmit.add(nextEmission);
									break;
								}
							} else if (event == XMLEvent.END_ELEMENT) {
								pop(elementStack);
							}
						}
					}

				}
			}

			// Name for persons, title for creations; these go into every pushed link as extra
			// fields.
			if ("person".equalsIgnoreCase(recordType)) {
				String personName = lastName;
				if (firstName != null)
					personName = firstName + " " + lastName;
				params.put("name", personName);
			} else if (isCreation(recordType) && title != null) {
				params.put("title", title);
			}

			if (toEmit.isEmpty() && log.isDebugEnabled())
				log.debug("emit queue is empty for record " + recordId.trim());

			// Every relation pushes a link onto the document of the relation's target, pointing
			// back to this record with the normalized record type.
			for (ToEmit emitting : toEmit)
				emitBacklink(emitQueue, emitting.targetId, recordId.trim(),
						relType, emitting.elementType, params);

		} catch (XMLStreamException e) {
			// A parse error skips the emission loop, so nothing is emitted for that record.
			log.info("some parsing exception, moving along");
		}
	}

	private String grandParent(Stack<String> elementStack) {
		// Returns "" when fewer than two elements sit above the current one.
		if (elementStack.size() <= 3) {
			return "";
		}
		return elementStack.get(elementStack.size() - 3);
	}

	private void pop(Stack<String> elementStack) {
		elementStack.pop();
	}

	private void push(Stack<String> elementStack, String localName) {
		elementStack.push(localName);
	}

	private boolean isCreation(String recordType) {
		return "avcreation".equalsIgnoreCase(recordType)
				|| "nonavcreation".equalsIgnoreCase(recordType);
	}

	/**
	 * For "avcreation" it builds "relavcreation" and returns the configured spelling if one
	 * matches ignoring case (e.g. "relAvCreation"); otherwise it returns the built name.
	 */
	private String normalizeRecordType(String localName) {
		String relName = "rel" + localName;
		for (String type : relationTypes)
			if (relName.equalsIgnoreCase(type)) {
				return type;
			}

		return relName;
	}

	/**
	 * With upsert, the first link creates the target's backlinks document; $push appends, so a
	 * repeated relation yields a duplicate entry.
	 */
	private void emitBacklink(final BlockingQueue<UpdateOperation> emitQueue,
			final String source, final String target, final String targetType,
			final String elementType, Map<String, String> params) {

		// this is the emitted backlinks (pair of target-type)
		DBObject pair = new BasicDBObject();
		pair.put("target", target);
		pair.put("type", targetType);
		pair.put("elementType", elementType);
		// Copies the name/title fields into the link; the params map is shared by all emissions of
		// a record.
		pair.putAll(params);
		// pushes the pair into the links of the source object
		DBObject find = new BasicDBObject("id", source);
		DBObject update = new BasicDBObject("$push", new BasicDBObject(
				"links", pair));

		try {
			emitQueue.put(new UpdateOperation(find, update));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A fixed pool over a fair bounded queue; rejected tasks run in the submitting thread, giving
	 * backpressure instead of an exception.
	 */
	protected ThreadPoolExecutor createExecutor() {
		return new ThreadPoolExecutor(cpus, cpus, 5, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize, true),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * A single thread performs every write, so upserts for one id never race.
	 */
	private Thread startBackgroundUpdating(
			final BlockingQueue<UpdateOperation> queue,
			final MongoCollection<DBObject> coll,
			final AtomicReference<RuntimeException> writeFailure) {

		Thread background = new Thread(() -> {
			try {
				while (true) {
					UpdateOperation record = queue.take();
					// Identity comparison: only the sentinel instance ends the loop.
					if (record == sentinel)
						break;
					// After a failed write the queue is still drained, so producers never block.
					if (writeFailure.get() != null)
						continue;

					UpdateOptions op = new UpdateOptions();
					op.upsert(true);

					try {
						coll.updateOne((Bson) record.find, (Bson) record.update, op);
					} catch (RuntimeException e) {
						log.error("cannot store backlink", e);
						// Later operations are still taken off the queue but skipped.
						writeFailure.set(e);
					}
				}

			} catch (InterruptedException e) {
				// Interruption ends the thread, and the exception goes to the thread's uncaught
				// handler; process's join then returns.
				log.fatal("got exception in background thread", e);
				throw new IllegalStateException(e);
			}
		});
		background.start();
		return background;
	}

	private void fixLinks(MongoCollection<DBObject> collection, String id,
			List<DBObject> links) {

		// Backlinks are keyed by the relation's target identifier, which is matched against the
		// record's originalId.
		Bson query = Filters.eq("originalId", id);
		DBObject source = collection.find(query).first();
		if (source == null) {
			log.warn("object with originalId " + id
					+ " doesn't exist or doesn't belong to this collection");
			return;
		}

		String origBody = (String) source.get("body");

		log.debug("UPDATING LINKS " + id);

		String updated = updateLinks(id, origBody, links);

		// The body is written back only when the rewritten text differs ignoring case, so a change
		// in letter case alone is not saved.
		if (!origBody.equalsIgnoreCase(updated)) {
			collection.updateOne(query, new BasicDBObject("$set",
					new BasicDBObject("body", updated)));
		}
	}

	public List<String> getRelationTypes() {
		return relationTypes;
	}

	public void setRelationTypes(List<String> relationTypes) {
		this.relationTypes = relationTypes;
	}

	public Resource getFixLinksXslt() {
		return fixLinksXslt;
	}

	@Required
	public void setFixLinksXslt(Resource fixLinksXslt) {
		this.fixLinksXslt = fixLinksXslt;
	}

	public StringTemplate getBacklinkTemplate() {
		return backlinkTemplate;
	}

	@Required
	public void setBacklinkTemplate(StringTemplate backlinkTemplate) {
		this.backlinkTemplate = backlinkTemplate;
	}

	public List<String> getTitleTypes() {
		return titleTypes;
	}

	public void setTitleTypes(List<String> titleTypes) {
		this.titleTypes = titleTypes;
	}

	public Set<String> getEntityTypes() {
		return entityTypes;
	}

	public void setEntityTypes(Set<String> entityTypes) {
		this.entityTypes = entityTypes;
	}

	/**
	 * Filter and update documents of a single upsert, read directly by the writer thread.
	 */
	public static class UpdateOperation {
		private DBObject find;
		private DBObject update;

		public UpdateOperation(final DBObject find, final DBObject update) {
			this.find = find;
			this.update = update;
		}

		public DBObject getFind() {
			return find;
		}

		public void setFind(DBObject find) {
			this.find = find;
		}

		public DBObject getUpdate() {
			return update;
		}

		public void setUpdate(DBObject update) {
			this.update = update;
		}
	}

	public BacklinkTypeMatcher getBacklinkTypeMatcher() {
		return backlinkTypeMatcher;
	}

	@Required
	public void setBacklinkTypeMatcher(
			final BacklinkTypeMatcher backlinkTypeMatcher) {
		this.backlinkTypeMatcher = backlinkTypeMatcher;
	}

	public int getMAX_NUMBER_OF_RELS() {
		return MAX_NUMBER_OF_RELS;
	}

	/**
	 * Must be configured for the bean; it replaces the default cap used by updateLinks.
	 */
	@Required
	public void setMAX_NUMBER_OF_RELS(int maxNumberOfRels) {
		this.MAX_NUMBER_OF_RELS = maxNumberOfRels;
	}

	/**
	 * One outgoing relation of a record: the target identifier and its element type, which stays
	 * "n/a" until the type child is read.
	 */
	static class ToEmit {
		private String targetId;
		private String elementType;

		public ToEmit(String targetId, String elementType) {
			this.targetId = targetId;
			this.elementType = elementType;
		}

		public String getTargetId() {
			return targetId;
		}

		public void setTargetId(String targetId) {
			this.targetId = targetId;
		}

		public String getElementType() {
			return elementType;
		}

		public void setElementType(String elementType) {
			this.elementType = elementType;
		}

	}

}
