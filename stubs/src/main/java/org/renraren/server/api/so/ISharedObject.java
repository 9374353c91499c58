// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api.so;

import java.util.List;
import java.util.Map;

public interface ISharedObject {
	boolean setAttribute(String name, Object value);

	boolean hasAttribute(String name);

	boolean removeAttribute(String name);

	void removeAttributes();

	boolean clear();

	Map<String, Object> getData();

	/** Sends a message to the handler of that name on every client of the shared object. */
	void sendMessage(String handler, List<?> arguments);
}
