/*
 * Turns a forward relation type into its backlink type through a replaceable table, falling back
 * to the type itself.
 */
package eu.bratavex.efg.backlinks;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the type written on a backlink from the type recorded on the forward relation, e.g.
 * "Director" on a film's relation to a person becomes "Directed" on the person's backlink.
 */
public class BacklinkTypeMatcher {

	private Map<String, String> inverseTypes = new HashMap<String, String>();

	/**
	 * Matches ignoring case; a type with no entry comes back unchanged.
	 */
	public String getInverseType(final String type) {
		// Scans every entry instead of doing a map lookup, so case can be ignored; if keys differ
		// only by case, the first in iteration order wins.
		for (Map.Entry<String, String> entry : inverseTypes.entrySet())
			if (entry.getKey().equalsIgnoreCase(type))
				return entry.getValue();
		// Also reached for a null type, which equalsIgnoreCase never matches, so null comes back.
		return type;
	}

	public void setInverseTypes(final Map<String, String> inverseTypes) {
		// Keeps the given map itself, so later changes to it show in lookups.
		this.inverseTypes = inverseTypes;
	}

}
