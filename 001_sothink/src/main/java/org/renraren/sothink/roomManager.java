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
		return true;
	}
	
	public boolean noticeRoom(String room,String title,String text) {
		return this.noticeRoom(room, title, text, null, null);
	}
	
	public boolean noticeRoom(String room,String title,String text,Object extend) {
		return this.noticeRoom(room, title, text, extend, null);
	}

	public boolean noticeRoom(String room,String title,String text,Object extend, Room roomObj) {
		ISharedObjectService roomSharedObjectService = (ISharedObjectService) ScopeUtils.getScopeService(this.scope, ISharedObjectService.class, false);

		if(!roomSharedObjectService.hasSharedObject(this.scope, room)) {
			return false;
		}
		ISharedObject so = this.sharedObject(this.scope,room);
		if(so != null) {			
			ArrayList list = new ArrayList();			
			list.add(room);						
			list.add(title);			
			list.add(text);
			if(extend != null) {
				list.add(extend);
			}
			so.sendMessage("roomNotice", list);
		}
		return so != null;
	}

	//发送房间的消息
	public boolean sendMessage(String room, String to,String from,String avatar,String level,String color, Object fancy,String text,Room roomObj) {
		ISharedObject so = this.sharedObject(this.scope,room);
		if(so != null) {
			ArrayList list = new ArrayList();			
			list.add(from);			
			list.add(avatar);		
			list.add(room);
			list.add(level);
			list.add(fancy);

			if(color == null) {
				color = "1";
			}
			list.add(color);
			
			list.add(text);
			
			//广播消息
			so.sendMessage("newMessage", list);
			
			//保存历史记录
			if(!color.equals("2")) {
				roomObj.addHistory(list);
			}
		} else {
			return false;
		}
		return true;
	}
}
