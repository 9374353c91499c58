// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api;

import org.springframework.core.io.Resource;

public interface IScope {
	/** A resource under the application's web-app folder. */
	Resource getResource(String path);
}
