// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api.stream;

public interface IStreamAwareScopeHandler {
	void streamPublishStart(IBroadcastStream stream);

	void streamBroadcastStart(IBroadcastStream stream);

	void streamBroadcastClose(IBroadcastStream stream);

	void streamSubscriberStart(ISubscriberStream stream);

	void streamSubscriberClose(ISubscriberStream stream);

	void streamPlaylistItemPlay(IPlaylistSubscriberStream stream, IPlayItem item, boolean isLive);

	void streamPlaylistItemStop(IPlaylistSubscriberStream stream, IPlayItem item);

	void streamPlaylistVODItemPause(IPlaylistSubscriberStream stream, IPlayItem item, int position);

	void streamPlaylistVODItemResume(IPlaylistSubscriberStream stream, IPlayItem item, int position);

	void streamPlaylistVODItemSeek(IPlaylistSubscriberStream stream, IPlayItem item, int position);
}
