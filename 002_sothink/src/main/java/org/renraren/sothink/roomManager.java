/*
 * Manages chat rooms, each held as a shared object in the application scope whose attributes map a
 * user ID to that user's info. Room names are used without a leading "#". joinRoom applies access
 * checks before adding a user, and leaveRoom and removeFromRoom drop one. Those membership changes
 * write the room's current member count into a separate "roomList" shared object through
 * updateList. The remaining methods update member info or broadcast client calls to the room's
 * subscribers.
 */
package org.renraren.sothink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renraren.server.api.IScope;
import org.renraren.server.api.ScopeUtils;
import org.renraren.server.api.so.ISharedObject;
import org.renraren.server.api.so.ISharedObjectService;

public class roomManager {
	private IScope app;

	public Log log = LogFactory.getLog(Config.class.getName());
	
	public roomManager(IScope scope){
		
		this.app = scope;
	}
	
	
	/**
	 * Callers such as updateInfo and addLine treat a null result here as a missing room.
	 */
	private ISharedObject getSharedObject(IScope scope, String name) {
	
        ISharedObjectService	service = (ISharedObjectService) ScopeUtils.getScopeService(scope, ISharedObjectService.class, false);
        return service.getSharedObject(scope, name, false);
    }
	
	
	/**
	 * Checks run in order and stop at the first failure, returning result false with a code: E004
	 * blacklisted, E003 guest or missing level in a member-only room, E001 wrong or missing
	 * password, E002 room full.
	 */
	public Map joinRoom(String roomName, String uid, String user, String pass, String level, Map userinfo, Room room){
			
		Map<String,Object> info = new HashMap();
		String roomPass = null;
		roomName = this.getRoomName(roomName);
		if(room.isBlackList(user))
		{
			info.put("result",false);
			info.put("error","E004");
			return info;
		}
		
		// An empty room password counts as no password.
		if((room.getPass()!=null) && !room.getPass().equals(""))
		{
			roomPass = room.getPass();
		}
		
		String member = room.getMemberOnly();
		if(member.equals("on") && (level == null || level.equals("guest")))
		{
			info.put("result",false);
			info.put("error","E003");
			return info;
		}
			
		
		if(roomPass!=null && (pass==null || !roomPass.equals(pass)))
		{
			info.put("result",false);
			info.put("error","E001");
			return info;
		}
		
		int max = room.getMax();
		ISharedObject so = this.getSharedObject(this.app, roomName);
		
		Map all = so.getData();
	
		Boolean isOwner = room.isOwner(user);
		// Admins and owners skip the capacity check; with max 10 and 10 members, a normal user
		// gets E002 but an admin joins as the 11th.
		if(!"admin".equals(level) && !isOwner){
			
			if(all !=null){
				if(all.size()>=max){
					info.put("result",false);
					info.put("error","E002");
					return info;
				}
			}
			
			
		}
		if(isOwner){
			info.put("isOwner",true);
		}
		// Keyed by uid, so rejoining with the same uid replaces the entry and the count does not
		// grow.
		so.setAttribute(uid, userinfo);
		// Re-read so the count written to roomList includes the new member.
		all = so.getData();
		this.updateList(roomName,all.size());	
		info.put("result",true);
		return info;
	}
	
	/**
	 * Returns false if the existence check throws, if the room is absent (roomList then records
	 * 0), or if uid is not a member.
	 */
	public boolean leaveRoom(String roomName, String uid)
	{
		roomName = this.getRoomName(roomName);
		ISharedObjectService	service = (ISharedObjectService) ScopeUtils.getScopeService(this.app, ISharedObjectService.class, false);
		Boolean isExist = true;
		try{
			isExist = service.hasSharedObject(this.app, roomName);
		}catch(Exception e){
			return false;
		}
		
		if(isExist==false){
			this.updateList(roomName,0);
			return false;
		}
		ISharedObject so = this.getSharedObject(this.app, roomName);
		
		if(so.hasAttribute(uid)){
			int num = 0;
			// Size is taken before removal and then decremented, so 3 members record 2; the floor
			// is 0.
			Map all = so.getData();
			num = all.size();
			so.removeAttribute(uid);
			num--;
			if(num<0){
				num = 0;
			}
			this.updateList(roomName,num);
			
			return true;
		}else
		{
			//后端用户列表没有该用户
			return false;
		}
		
	}

	
	
	/**
	 * Only replaces info for users already in the room and never adds new ones.
	 */
	public boolean updateInfo(String roomName,String u,Map info){
		roomName = this.getRoomName(roomName);
		ISharedObject so = this.getSharedObject(this.app, roomName);
		if(so==null)
		{
			return false;
		}
		
		if(so.hasAttribute(u))
		{
			so.setAttribute(u,info);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Publishes a room's member count under its name in the shared "roomList" object.
	 */
	private void updateList(String roomName,int num)
	{
		ISharedObject so = this.getSharedObject(this.app, "roomList");
		so.setAttribute(roomName,num);
	}
	
	
	/**
	 * Returns true even when no room object was found.
	 */
	public boolean addLine(String roomName,String user,String line,String c,String size){
		roomName = this.getRoomName(roomName);
		ISharedObject so = this.getSharedObject(this.app, roomName);
		if(so!=null){
			ArrayList list = new ArrayList();
			list.add(roomName);
			list.add(user);
			list.add(line);
			list.add(c);
			list.add(size);
			so.sendMessage("addLine", list);
		}
		return true;
	}
	
	public boolean noticeRoom(String roomName,String msg,String time){
		String realName = this.getRoomName(roomName);
		ISharedObjectService	service = (ISharedObjectService) ScopeUtils.getScopeService(this.app, ISharedObjectService.class, false);
		Boolean isExist = service.hasSharedObject(this.app, realName);
		if(isExist==false){
			return false;
		}
		ISharedObject so = this.getSharedObject(this.app, realName);
		if(so!=null){
			ArrayList list = new ArrayList();
			// The notice carries the name as passed in, with any "#", while the lookup uses the
			// stripped name.
			list.add(roomName);
			list.add(msg);
			list.add(time);
			so.sendMessage("roomNotice", list);
		}
		return so!=null;
	}
	
	/**
	 * Only current members, found by their uid attribute, can post; msgtype defaults to "1".
	 */
	public boolean sendMessage(String roomName ,String user,String uid,String icon,String msg,String msgtype,Object set,String time){
		String realName = this.getRoomName(roomName);
		ISharedObject so = this.getSharedObject(this.app, realName);
		if(!so.hasAttribute(uid)){
			return false;
		}
		if(so!=null){
			ArrayList list = new ArrayList();
			list.add(user);
			list.add(icon);
			list.add(roomName);
			list.add(msg);
			list.add(set);
			if(msgtype==null){
				msgtype = "1";
			}
			list.add(msgtype);
			list.add(time);
			so.sendMessage("newMessage", list);
		}
		return true;
	}
	
	public boolean removeFromRoom(String roomName ,String uid){
		String realName = this.getRoomName(roomName);
		ISharedObjectService	service = (ISharedObjectService) ScopeUtils.getScopeService(this.app, ISharedObjectService.class, false);
		Boolean isExist = service.hasSharedObject(this.app, realName);
		if(isExist==false){
			return false;
		}
		ISharedObject so = this.getSharedObject(this.app, realName);
		// Returns true whenever the room exists, even if uid was not a member; the count is read
		// after removal.
		if(so.hasAttribute(uid))
		{
			
			so.removeAttribute(uid);
			int num = 0;
			Map all = so.getData();
			num = all.size();
			this.updateList(realName,num);
		}
		return true;
	}
	
	/**
	 * Strips one leading "#", so "#lobby" becomes "lobby"; an empty name makes substring throw.
	 */
	private String getRoomName(String s){
		
		if(s.substring(0,1).equals("#")){
			s = s.substring(1);
		}
		return s;
	}
}
