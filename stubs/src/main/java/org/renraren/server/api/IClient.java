// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api;

public interface IClient {
	String getId();

	Object getAttribute(String name);

	boolean setAttribute(String name, Object value);
}
