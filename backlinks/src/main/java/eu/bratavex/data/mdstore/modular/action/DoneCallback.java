/*
 * Has one method, so callers such as the example and the tests pass it as a lambda.
 */
package eu.bratavex.data.mdstore.modular.action;

import java.util.Map;

/**
 * Called by an mdstore action when it has finished, with its output parameters.
 */
public interface DoneCallback {

	void call(Map<String, String> params);

}
