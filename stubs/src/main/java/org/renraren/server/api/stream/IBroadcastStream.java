// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api.stream;

public interface IBroadcastStream {
	String getPublishedName();

	/** Ends the broadcast; the host then calls streamBroadcastClose. */
	void stop();
}
