// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api.so;

import org.renraren.server.api.IScope;

public interface ISharedObjectService {
	/** The named shared object, created when absent. */
	ISharedObject getSharedObject(IScope scope, String name, boolean persistent);

	boolean hasSharedObject(IScope scope, String name);
}
