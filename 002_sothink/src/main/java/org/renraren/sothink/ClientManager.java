package org.renraren.sothink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.renraren.server.api.IScope;
import org.renraren.server.api.ScopeUtils;
import org.renraren.server.api.so.ISharedObject;
import org.renraren.server.api.so.ISharedObjectService;

/**
 * Keeps the online users in the named shared object, keyed by uid, so clients see them.
 * Broadcasts and room changes go out as messages on it.
 */
public class ClientManager {
	private String name;
	private boolean persistent;
	private IScope app;

	public ClientManager(String name, boolean persistent, IScope scope) {
		this.name = name;
		this.persistent = persistent;
		this.app = scope;
	}

	private ISharedObject getSharedObject(IScope scope) {
		ISharedObjectService service = (ISharedObjectService) ScopeUtils.getScopeService(scope, ISharedObjectService.class, false);
		return service.getSharedObject(scope, name, persistent);
	}

	public void addClient(Map<String, Object> user, String uid) {
		getSharedObject(app).setAttribute(uid, user);
	}

	/** The user stored for uid, or null. */
	public Map<String, Object> getUserInfo(IScope scope, String uid) {
		return (Map<String, Object>) getSharedObject(scope).getData().get(uid);
	}

	/** The user that was removed, or null when uid was not online. */
	public Object removeClient(String uid) {
		ISharedObject so = getSharedObject(app);
		Object user = so.getData().get(uid);
		so.removeAttribute(uid);
		return user;
	}

	public int clientLength(IScope scope) {
		return getSharedObject(scope).getData().size();
	}

	/** Whether a user online has that username or nick. */
	public boolean checkNick(IScope scope, String nick) {
		for (Object user : getSharedObject(scope).getData().values()) {
			Map<String, Object> info = (Map<String, Object>) user;
			if (nick.equalsIgnoreCase(String.valueOf(info.get("username"))) || nick.equalsIgnoreCase(String.valueOf(info.get("nick")))) {
				return true;
			}
		}
		return false;
	}

	public void clear(IScope scope) {
		getSharedObject(scope).removeAttributes();
	}

	public void sendBroadcast(String msg, String date) {
		send("newBroadcast", msg, date);
	}

	public void newRoom(String title, String tip, int max, String owner, Boolean pass, String memberOnly, int rid) {
		send("newRoom", rid, "#room" + rid, title, tip, max, owner, pass, memberOnly);
	}

	public void updateRoom(String rid, String title, String tip, int max, String owner, Boolean pass, String memberOnly) {
		send("updateRoom", rid, "#room" + rid, title, tip, max, owner, pass, memberOnly);
	}

	public void deleteRoom(String rid) {
		send("deleteRoom", "#room" + rid);
	}

	private void send(String handler, Object... data) {
		List<Object> list = new ArrayList<Object>(Arrays.asList(data));
		getSharedObject(app).sendMessage(handler, list);
	}
}
