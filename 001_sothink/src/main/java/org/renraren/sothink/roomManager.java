/*
 * Sends chat traffic for a room as messages on that room's shared object, which is found by the
 * room name in the scope given at construction. Each public method builds an ordered list of
 * values and broadcasts it under a handler name, so clients rely on the position of each value.
 * Only sendMessage also keeps what it sent, in the Room object's history.
 */
package org.renraren.sothink;

import java.util.ArrayList;
import java.util.Map;

import org.renraren.server.api.IScope;
import org.renraren.server.api.ScopeUtils;
import org.renraren.server.api.so.ISharedObject;
import org.renraren.server.api.so.ISharedObjectService;

public class roomManager {

	private IScope scope;
	public roomManager(IScope scope) {
		this.scope = scope;
	}

	
	/**
	 * Gets the shared object service from the scope, then the shared object with that name with
	 * persistence off; the result may be null.
	 */
	private ISharedObject sharedObject(IScope sharedObjectScope,String name)
	{
		ISharedObjectService sharedObjectService = (ISharedObjectService) ScopeUtils.getScopeService(sharedObjectScope, ISharedObjectService.class, false);
		ISharedObject so = sharedObjectService.getSharedObject(sharedObjectScope, name, false);
		return so;
	}
	
	public boolean addLine(String room, String nick, Map data,String color) {
		ISharedObject so = this.sharedObject(this.scope,room);
		if(so != null) {			
			ArrayList list = new ArrayList();			
			list.add(room);						
			list.add(nick);			
			list.add(data);
			list.add(color);
			so.sendMessage("addLine", list);
		}
		// Returns true even when the room has no shared object, so callers cannot tell whether
		// anything was sent.
		return true;
	}
	
	public boolean noticeRoom(String room,String msg,String time) {
		// The shorter overloads pass null for the missing arguments, so no extend value is added
		// to the list.
		return this.noticeRoom(room, msg, time, null, null);
	}
	
	public boolean noticeRoom(String room,String msg,String time,Object extend) {
		return this.noticeRoom(room, msg, time, extend, null);
	}

	public boolean noticeRoom(String room,String msg,String time,Object extend, Room roomObj) {
		ISharedObjectService roomSharedObjectService = (ISharedObjectService) ScopeUtils.getScopeService(this.scope, ISharedObjectService.class, false);

		// Returns false when the room has no shared object yet.
		if(!roomSharedObjectService.hasSharedObject(this.scope, room)) {
			return false;
		}
		ISharedObject so = this.sharedObject(this.scope,room);
		if(so != null) {			
			ArrayList list = new ArrayList();			
			list.add(room);						
			list.add(msg);			
			list.add(time);
			// extend is added only when given, so the list holds three or four values.
			if(extend != null) {
				list.add(extend);
			}
			so.sendMessage("roomNotice", list);
		}
		return so != null;
	}

	//发送房间的消息
	public boolean sendMessage(String room, String username,String nick,String avatar,String msg,String color, Object fancy,String time,Room roomObj) {
		ISharedObject so = this.sharedObject(this.scope,room);
		if(so != null) {
			ArrayList list = new ArrayList();			
			list.add(nick);			
			list.add(avatar);		
			list.add(room);
			list.add(msg);
			list.add(fancy);

			// A null color becomes "1" before it is added, and that value also decides the history
			// check below.
			if(color == null) {
				color = "1";
			}
			list.add(color);
			
			list.add(time);
			
			//广播消息
			so.sendMessage("newMessage", list);
			
			//保存历史记录
			if(!color.equals("2")) {
				// Reached only when color is not "2", so those messages are broadcast but not
				// stored; roomObj must be non-null here.
				roomObj.addHistory(list);
			}
		} else {
			// No shared object for the room means nothing was broadcast or stored.
			return false;
		}
		return true;
	}
}
