/*
 * Keeps the in-memory table of online users keyed by connection id and mirrors counts into one
 * shared object: the total goes under "online" and each room's head count goes under the room
 * name. Room membership is not stored separately; it is the room field on each User. getUserInRoom
 * therefore rebuilds a room's list by scanning every client, and joinRoom, removeClientFromRoom
 * and the count updates all rely on that scan. The same shared object also carries broadcast,
 * room-created, room-updated and room-deleted messages to connected clients. The shared object is
 * looked up again on every call rather than cached.
 */
package org.renraren.sothink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.renraren.server.api.IScope;
import org.renraren.server.api.ScopeUtils;
import org.renraren.server.api.so.ISharedObject;
import org.renraren.server.api.so.ISharedObjectService;

/**
 * 管理在线用户和聊天室的加入、更新和离开
 */
public class ClientManager {
		/**
		 * Name and persistence flag passed on every shared object lookup, so every method that
		 * uses this.scope addresses the same shared object.
		 */
		private String sharedObjectName;
		private boolean persistent;
		private IScope scope;

		/**
		 * Raw map from connection id to User; an id appears at most once, and putting an existing
		 * id replaces the entry without changing the count.
		 */
		private Map clients = new HashMap();

		/**
         * 构造函数，创建一个新的ClientManager实例
         * @param sharedObjectName 共享对象名称
         * @param persistent 是否持久化
         * @param scope 作用域
         */
		public ClientManager(String sharedObjectName, boolean persistent, IScope scope) {
			this.sharedObjectName = sharedObjectName;
			this.persistent = persistent;
			this.scope = scope;
		}

		/**
         * 获取共享对象
         * @param scope 作用域
         * @return 共享对象
         */
		private ISharedObject getSharedObject(IScope scope) {
			ISharedObjectService sharedObjectService = (ISharedObjectService) ScopeUtils.getScopeService(scope, ISharedObjectService.class, false);
			return sharedObjectService.getSharedObject(scope, sharedObjectName, persistent);
		}

		/**
         * 添加用户到在线列表
         * @param user 用户信息
         * @param id 用户ID
         */
		public void addClient(User user, String id) {
			// A repeated id overwrites the earlier User, so a reconnect under the same id leaves
			// the published online count unchanged.
			clients.put(id, user);
			// 更新共享对象中的在线人数
			ISharedObject so = this.getSharedObject(this.scope);
			// Publishes the map size after the insert, so the count always includes this user.
			so.setAttribute("online", this.clientLength());
		}

		/**
         * 更新用户信息
         * @param user 新的用户信息
         * @param id 用户ID
         * @return 是否更新成功
         */
        public boolean updateClientInfo(User user, String id){
			// Only known ids are replaced; an unknown id returns false without being added, and
			// neither branch touches the shared object because the count cannot change.
			if(clients.containsKey(id)){
				clients.put(id, user);
				return true;
			}
			else{
				return false;
			}
        }

        /**
         * 从在线列表中移除用户
         * @param id 用户ID
         * @return 移除的用户名，如果用户不存在则返回null
         */
		public String removeClient(String id) {
			String username = null;
			if(clients.containsKey(id)){
				// The User is read before removal so its username can be returned; an unknown id
				// returns null and leaves the online count untouched.
				User user = (User)clients.get(id);
				clients.remove(id);
				ISharedObject so = this.getSharedObject(this.scope);
				// The count is published after the remove, so it already excludes the departing
				// user.
				so.setAttribute("online", this.clientLength());
				username = user.username;
			}
			return username;
		}

        /**
         * 从房间中移除用户
         * @param id 用户ID
         * @param roomName 房间名称
         * @return 是否移除成功
         */
        public Boolean removeClientFromRoom(String id, String roomName){
			if(clients.containsKey(id)){
				User user = (User)clients.get(id);
				// Room names match case-insensitively, so leaving "Lobby" also clears a user whose
				// room is "lobby"; a user in another room or in none gets false.
				if(user.room != null && user.room.equalsIgnoreCase(roomName)){
					// Leaving a room also drops star and broadcasting status, so neither carries
					// over into the next joinRoom.
					user.room = null;
					user.isStar = false;
					user.isBroading = false;
					clients.put(id, user);
					ISharedObject soRoom = getSharedObject(this.scope);
					// Recounted after room is set to null, so the published figure excludes this
					// user; the attribute key is roomName exactly as passed.
					soRoom.setAttribute(roomName, this.getUserLengthInRoom(roomName));
					return true;
				}
				else{
					return false;
				}
			}
			else{
				return false;
			}
        }

        /**
         * 让用户加入房间
         * @param roomName 房间名称
         * @param id 用户ID
         * @param password 用户输入的房间密码
         * @param user 用户信息
         * @param room 房间信息
         * @return 加入是否成功及相关信息
         */
        public Map joinRoom(String roomName, String id, String password, User user, Room room){
			// On success the returned map holds result=true, online (the room's users including
			// this one) and history, plus isOwner, isStar and pass where they apply.
			Map joinInfo = new HashMap();
			Boolean isOwner = room.isOwner(id);
			String roomPass = room.getPass();
			Boolean hasPass = false;
            // A null or empty room password means the room is open; any other value must match the
            // supplied password exactly.
            if(roomPass != null && !roomPass.equals("")){
				hasPass = true;
            }
			String memberOnly = room.getMemberOnly();
			String userLevel = user.level;
			ArrayList usersInRoom = getUserInRoom(roomName);
			// Removing the joining user first keeps a rejoin from counting against capacity,
			// matching by object identity since User defines no equals. With max 10 and ten users
			// inside including this one, the list drops to 9 and the join is allowed, while a
			// newcomer facing the same ten gets E002.
			usersInRoom.remove(user);
			// Checks run in a fixed order and stop at the first failure with only result=false and
			// an error code: blacklist E004, wrong or missing password E001, member-only room with
			// a guest or level-less user E003, full room E002. A level of "admin" or ownership
			// skips all of them.
			if(!userLevel.equals("admin") && !isOwner){
				if(room.isBlackList(id)){
					joinInfo.put("result", false);
                    joinInfo.put("error", "E004");
					return joinInfo;
				}
                if(hasPass && (password == null || !roomPass.equals(password))){
					joinInfo.put("result", false);
                    joinInfo.put("error", "E001");
					return joinInfo;
                }
				if(memberOnly.equals("on") && (userLevel == null || userLevel.equals("guest"))){
					joinInfo.put("result", false);
                    joinInfo.put("error", "E003");
					return joinInfo;
                }
				int roomMax = room.getMax();
				if(usersInRoom.size() >= roomMax){
					joinInfo.put("result", false);
                    joinInfo.put("error", "E002");
					return joinInfo;
                }
			}
			else{
				// Only the privileged branch returns the stored password under "pass"; it is empty
				// when the room has none.
				joinInfo.put("pass", roomPass);
			}
            if(isOwner){
				joinInfo.put("isOwner", true);
            }
            // Star status is taken from the room's star list on each join, so it is reset to false
            // when the user is no longer listed.
            if(room.isStar(id)){
				joinInfo.put("isStar", true);
				user.isStar = true;
            }else{
				user.isStar = false;
            }
            // Setting room is the whole move: the user now counts toward this room in every later
            // scan and stops counting toward any previous room.
            user.room = roomName;
            usersInRoom.add(user);

            clients.put(id, user);
            joinInfo.put("online", usersInRoom);
            joinInfo.put("history", room.getHistory());
            ISharedObject soRoom = getSharedObject(this.scope);
            // Publishes the count from the local list, which holds this user exactly once.
            soRoom.setAttribute(roomName, usersInRoom.size());

            joinInfo.put("result", true);
			return joinInfo;
        }

        /**
         * 获取指定房间中的用户列表
         * @param roomName 房间名称
         * @return 房间中的用户列表
         */
        public ArrayList getUserInRoom(String roomName){
			ArrayList users = new ArrayList();
			// Linear scan over every client on each call; the match ignores case and users with no
			// room are skipped, so an empty or unknown room yields an empty list, never null.
			for(Iterator clientList = clients.entrySet().iterator();clientList.hasNext();){
				Map.Entry data = (Map.Entry)clientList.next();
				String key = (String)data.getKey();
				User user = (User)clients.get(key);
				if(user.room != null && user.room.equalsIgnoreCase(roomName)){
					users.add(user);
				}
			}
			return users;
        }

        /**
         * 获取指定房间中的用户数量
         * @param roomName 房间名称
         * @return 房间中的用户数量
         */
        public int getUserLengthInRoom(String roomName){
			return getUserInRoom(roomName).size();
        }

        /**
         * 获取用户信息
         * @param id 用户ID
         * @return 用户信息，如果用户不存在则返回null
         */
        public User getUserInfo(String id){
			if(!clients.containsKey(id)){
				return null;
			}
			return (User)clients.get(id);
        }

        /**
         * 获取在线用户数量
         * @return 在线用户数量
         */
		public int clientLength() {
			return clients.size();
		}

		/**
         * 检查用户名是否已存在
         * @param name 用户名
         * @return 用户名是否已存在
         */
		public boolean checkNick(String name) {
			// A name is taken if it equals an existing id exactly or any user's nick ignoring
			// case; with a user whose nick is "Tom", both "tom" and "TOM" return true, and a null
			// nick never matches.
			if(clients.containsKey(name)){
				return true;
			}
			else{
				for(Iterator clientList = clients.entrySet().iterator();clientList.hasNext();){
					Map.Entry data = (Map.Entry)clientList.next();
					String key = (String)data.getKey();
					if(name.equalsIgnoreCase(((User)clients.get(key)).nick)){
						return true;
					}
				}
				return false;
			}
		}

        /**
         * 清空共享对象
         * @param scope 作用域
         */
		public void clear(IScope scope) {
			// Uses the scope argument rather than this.scope and removes every attribute,
			// including "online" and all room counts.
			ISharedObject so = this.getSharedObject(scope);
			so.removeAttributes();
		}

        /**
         * 发送广播消息
         * @param from 发送者
         * @param content 消息内容
         */
		public void sendBroadcast(String from, String content) {
            ISharedObject so = getSharedObject(this.scope);
            // Payloads are positional lists, so receivers read the sender at index 0 and the
            // content at index 1.
            if(so != null){
				ArrayList data = new ArrayList();
				data.add(from);
				data.add(content);
				so.sendMessage("newBroadcast", data);
            }
		}

        /**
         * 创建新房间广播
         * @param name 房间名称
         * @param des 房间描述
         * @param max 最大人数
         * @param owner 房主
         * @param pass 是否有密码
         * @param welcome 欢迎信息
         * @param roomID 房间ID
         */
		public void newRoom(String name,String des,int max,String owner,Boolean pass,String welcome,int roomID) {
            ISharedObject so = getSharedObject(this.scope);
            if(so != null){
				ArrayList data = new ArrayList();
				// Field order is the protocol: id, display name "#room" plus id, title,
				// description, max, owner, password flag, welcome. updateRoom sends the same
				// layout, and the display name matches the "name" value built by Room.getRoomInfo.
				data.add(roomID);
				data.add("#room"+roomID);
				data.add(name);
				data.add(des);
				data.add(max);
				data.add(owner);
				data.add(pass);
				data.add(welcome);
				so.sendMessage("newRoom", data);
            }
        }

        /**
         * 更新房间信息广播
         * @param roomId 房间ID
         * @param name 房间名称
         * @param des 房间描述
         * @param max 最大人数
         * @param owner 房主
         * @param pass 是否有密码
         * @param welcome 欢迎信息
         */
        public void updateRoom(String roomId,String name,String des,int max,String owner,Boolean pass,String welcome) {
            ISharedObject so = getSharedObject(this.scope);
            if(so != null){
				ArrayList data = new ArrayList();
				data.add(roomId);
				data.add("#room"+roomId);
				data.add(name);
				data.add(des);
				data.add(max);
				data.add(owner);
				data.add(pass);
				data.add(welcome);
				so.sendMessage("updateRoom", data);
            }
        }

        /**
         * 删除房间广播
         * @param roomId 房间ID
         */
        public void deleteRoom(String roomId) {
            ISharedObject so = getSharedObject(this.scope);
             if(so != null){
				ArrayList data = new ArrayList();
				// Deletion sends only the "#room" name, so receivers must identify rooms by that
				// string.
				data.add("#room"+roomId);
				so.sendMessage("deleteRoom", data);
            }
        }

}
