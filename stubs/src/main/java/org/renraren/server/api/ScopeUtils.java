// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api;

public final class ScopeUtils {
	/** The scope itself when it offers the service, else null. */
	public static Object getScopeService(IScope scope, Class<?> intf, boolean checkHandler) {
		return intf.isInstance(scope) ? scope : null;
	}
}
