/*
 * Runs a chat server application. connect checks each login attempt in a fixed order: capacity,
 * parameters, name characters, guest or register flags, bans, then account state. Only after all
 * checks pass does it record the client in clientMgr and the users map. Remote calls such as
 * joinRoom, sendMessage and updateUserInfo read the username, uid, nick and level attributes that
 * connect set on the client. Admin-only calls pass through isAdministrator before they change
 * rooms, config, news or accounts. appStart must run first, because it builds config, clientMgr,
 * userHolder, RoomList and drawMgr, which every other method uses.
 */
package org.renraren.sothink;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.api.Red5;
import org.renraren.server.api.service.IServiceCapableConnection;
import org.renraren.server.api.service.ServiceUtils;
import org.renraren.sothink.utils.DateUtil;
import org.springframework.core.io.Resource;

public class Application extends ApplicationAdapter {

	/**
	 * Built in appStart and keyed by client uid; it supplies the online count, the nick-in-use
	 * check, broadcasts to all clients and the stored per-user info maps.
	 */
	public ClientManager clientMgr;
	
	public Log log = LogFactory.getLog(Application.class);
	
	public UserManager userHolder;
	
	public DrawManager drawMgr;
	
	/**
	 * Built in appStart; tracks which uid is in which room name, and carries room notices,
	 * messages and drawing lines.
	 */
	public roomManager RoomList;
	
	public Config config;
	
	/**
	 * Prefix placed at the start of every notice text; updateConfig replaces it when a serverName
	 * is given.
	 */
	public String server = "localhost";
	
	/**
	 * The application scope saved by appStart, used by calls that need a scope but get none passed
	 * in.
	 */
	private IScope app = null;
	
	/**
	 * Login capacity checked in connect; a value of zero or less turns the check off.
	 */
	private int maxOnline = 10;
	
	/**
	 * Connections whose level is admin, keyed by username; NoticeAdmin sends each notice to every
	 * entry.
	 */
	private Map<String, IConnection> AdminGroup = new ConcurrentHashMap<String, IConnection>();
	
	/**
	 * Latest connection per username, used to close an earlier member session, to deliver private
	 * messages and to find kick targets.
	 */
	private Map<String, IConnection> users = new ConcurrentHashMap<String, IConnection>();
	
	@Override
	public boolean connect(IConnection conn, IScope scope, Object[] params) {
		//check max online
		if(maxOnline > 0) {
			int onlineNum = clientMgr.clientLength(scope);
			// With maxOnline 10 and ten clients already counted, the next attempt gets E000, so at
			// most ten can be online.
			if(onlineNum >= maxOnline) {
				rejectClient("E000");
				return false;
			}
		}

		//check username
		if (params == null || params.length == 0) {
			rejectClient("E001");	
			return false;
		}
		
		// params[0] is the login name, and its string form is what every later check uses.
		String username = params[0].toString();
		String pass = null;
		// Only A-Z, a-z and 0-9 are accepted: "bob_1" gets E002 and "bob1" passes. An empty name
		// has no other character and passes.
		if(hasInvalidChars(username)) {
			rejectClient("E002");
			return false;
		}
		String level = "";
		// A second parameter is taken as the password; with only a name the caller becomes a
		// guest, which config.AllowGuestLogin must permit.
		if (params.length > 1) {
			pass = params[1].toString();
		} else {
			level = "guest";
			if (!config.AllowGuestLogin) {
				rejectClient("E003");
				return false;
			}
		}
		Boolean isRegister = false;
		// A third parameter asks for registration only when its string is exactly true; any other
		// value is ignored.
		if (params.length > 2) {
			String reg = params[2].toString();
			if (reg.equals("true")) {
				if (!config.AllowRegister) {
					rejectClient("E004");
					return false;
				}
				isRegister = true;
			}
		}
		
		// The remote address is checked against the ban list along with the name, and later
		// appears in the user records and the admin notice.
		String ip = conn.getRemoteAddress();
		
		//check ban
		if(config.isBanned(username,ip)){
			rejectClient("E005");
			return false;
		}

		//check member
		Boolean isExist = userHolder.checkRegUser(username);
		Boolean isOnline = clientMgr.checkNick(scope, username);
		// Guests may use neither a registered name nor a name already online. Registration needs
		// both to be free. A plain login needs a registered name, and checkLogin returns the
		// account level, or null on a bad password.
		if(level.equals("guest")) {
			if(isOnline || isExist) {
				rejectClient("E006");
				return false;
			}
			level = "guest";
		} else if(isRegister) {
			if(isExist || isOnline) {
				rejectClient("E006");
				return false;
			} else {
				// The new account stores only name and password; a false result is refused with
				// the same E007 as a failed login.
				Boolean regResult = userHolder.addUser(username,null,pass,null,null);
				level = "member";
				if(!regResult) { //Register failed
					rejectClient("E007");
					return false;
				}
			}
		} else {
			if(!isExist) { //Member not found
				rejectClient("E007");
				return false;
			}
			level = userHolder.checkLogin(username, pass);
			if (level == null) { //Member Login Failed
				rejectClient("E007");
				return false;
			}
			if(isOnline) { //Member Logined
				IConnection oldConn = users.get(username);
				// An existing session under this member name is closed before the new one is
				// recorded, so users holds the new connection. Guests and registrations are
				// rejected instead of replacing the old session.
				disconnect(oldConn,app);
			}
		}
				
		// The parent connect runs only after every check has passed, so a rejected attempt never
		// joins the scope.
		if (!super.connect(conn, scope, params)) {
			rejectClient("E008");
			return false;
		}
		
		
		// The client id becomes the uid under which clientMgr and the rooms store this user.
		IClient client = conn.getClient();
		String uid = client.getId();
		client.setAttribute("username", username);
		client.setAttribute("uid", uid);
		client.setAttribute("level",level);
		
		if(level == "admin") {
			AdminGroup.put(username, conn);
		}
					
		// u is the record kept in clientMgr for others to see, while myInfo goes back only to this
		// connection. Guests get avatar e1 and their username as nick; members take nick and
		// avatar from userHolder.
		Map<String, Object> u = new HashMap<String, Object>();
		Map<String, Object> myInfo = new HashMap<String, Object>();
		
		u.put("username", username);
		u.put("ip",ip);
		String nick = "";
		if(level == "guest") {
			u.put("avatar","e1");
			u.put("nick",username);
			myInfo.put("nick",username);
			myInfo.put("avatar","e1");
			nick = username;
		} else {
			myInfo = userHolder.getUserInfo(username);
			u.put("avatar", myInfo.get("avatar").toString());
			u.put("nick", myInfo.get("nick").toString());
			nick = myInfo.get("nick").toString();
		}
		myInfo.put("username", username);
		client.setAttribute("nick", nick);
		myInfo.put("level",level);
		myInfo.put("ip",ip);
		u.put("level",level);
		

		myInfo.put("status","online");
		u.put("status","online");
		
		// clientMgr is keyed by uid while users is keyed by username; disconnect relies on both
		// keys.
		clientMgr.addClient(u, uid);
		users.put(username, conn);
		
		// The client first receives its own info, then the server info for its level, the server
		// name and the value of drawMgr.getTime.
		ServiceUtils.invokeOnConnection(conn,"setClientInfo",new Object[]{uid,myInfo});		
		ServiceUtils.invokeOnConnection(conn,"setServerInfo",new Object[]{config.getServerInfo(level),server,drawMgr.getTime()});
		
		// Started on every successful connect and paused in disconnect once the client count
		// reaches zero.
		drawMgr.start();
		// Room black-list entries added by kickUser for this username are lifted when the user
		// logs in again.
		removeFromBlackList(username);
		
		NoticeAdmin(server + " " + username+"~"+nick+" connect "+ip);
		
		return true;
	}
	
	@Override
	public void disconnect(IConnection conn, IScope scope) {
		// connect passes users.get(username) here, which may be null, so a missing connection or
		// client returns at once.
		if(conn == null || conn.getClient() == null) return;
		IClient client = conn.getClient();
		String uid = client.getAttribute("uid").toString();
		String username = client.getAttribute("username").toString();
		String nick = client.getAttribute("nick").toString();
		// Rooms are left while uid and nick can still be read from the client attributes.
		leaveFromRooms(uid, nick);
		
		//remove from admin
		if(client.getAttribute("level") != null) {
			String level = client.getAttribute("level").toString();
			if(level == "admin") {
				AdminGroup.remove(username);
			}
		}
		
		// Any exception in this block, such as a null currentConn once the entry is gone, is
		// swallowed so the scope count check and the parent disconnect still run.
		try {
			IConnection currentConn = users.get(username);
			if(uid.equals(currentConn.getClient().getAttribute("uid").toString())) { //make sure it is removing current connection and not others
				users.remove(username);
				
				// The quit broadcast and admin notice go out only when removeClient returns a
				// record, so a repeat disconnect of the same uid sends nothing.
				if (clientMgr.removeClient(uid) != null) {
					String date = DateUtil.getTimeStamp(config.timeZone);
					
					clientMgr.sendBroadcast(server + " " + username+"~"+nick + " quit",date);
					
					NoticeAdmin(server + " " + username+"~"+nick + " quit");
				}
			}
		}catch(Exception e){}

		// Drawing pauses when no clients remain in the scope; connect starts it again.
		if(clientMgr.clientLength(scope) <= 0 ) { 
			drawMgr.pause();
		}
		// The parent disconnect runs last, after this class has cleared its own maps and rooms.
		super.disconnect(conn, scope);
	}
	
	/**
	 * Returns true as soon as one character outside A-Z, a-z and 0-9 is found. Login names and new
	 * nicks both use this rule.
	 */
	private boolean hasInvalidChars(String s) {
		Pattern p = Pattern.compile("[^A-Za-z0-9]+");
	    Matcher m = p.matcher(s);
		return m.find();
	}
	
	/**
	 * Walks every room in config.AllRooms and drops user from its black list; entries whose Room
	 * is null are skipped.
	 */
	private void removeFromBlackList(String user) {
		Map<String, Room> rooms = config.AllRooms;
		Iterator it = rooms.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String str = (String) entry.getKey();
			Room u = rooms.get(str);
			if(u != null) {
				u.removeBlackList(user);
			}
		}
	}
	
	/**
	 * Asks RoomList to remove uid from each configured room; only rooms where leaveRoom returns
	 * true get a part notice with the nick and room title.
	 */
	private void leaveFromRooms(String uid,String nick) {
		Map<String, Room> rooms = config.AllRooms;
		Iterator it = rooms.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String str = (String) entry.getKey();
			Room u = rooms.get(str);
			if(u != null) {
				String roomTitle = u.getTitle();
				String room = u.getRoomName();
				if(RoomList.leaveRoom(room, uid) ) {
					String date = DateUtil.getTimeStamp(config.timeZone);
					
					RoomList.noticeRoom(room,server + " "+nick+" part "+roomTitle,date);
					
					NoticeAdmin(server + " "+nick+" part "+roomTitle);
				}
			}
		}
	}
	
	@Override
	public boolean appStart(IScope appScope) {
		// The scope is stored first, because the managers built below take it and later calls use
		// app.
		app = appScope;
		super.appStart(app);
		
		config = new Config();
		
		// The data resource's canonical path plus a slash becomes the data directory; if resolving
		// it throws IOException, the relative ./data/ is kept.
		Resource rootFile = app.getResource("data");
		String rootDir = "./data/";
		try{
			rootDir = rootFile.getFile().getCanonicalPath();
			rootDir = rootDir + "/";
		}catch(IOException e){
			
		}
		config.dataDir = rootDir;
		// init runs after dataDir is set, and userHolder below gets the same directory.
		config.init();

		clientMgr = new ClientManager("userlist",false,app);
		
		userHolder = new UserManager(rootDir);
		
		RoomList = new roomManager(app);

		// The client list is emptied at start, so no records survive from an earlier run.
		clientMgr.clear(app);
		
		drawMgr = new DrawManager(app);
		
		return true;
	}
	
	/**
	 * Adds a drawing line under the caller's username when paper drawing is on; a caller without a
	 * username attribute is refused.
	 */
	public boolean drawLine(String room,String newline,String c, String size) {
		IConnection conn = Red5.getConnectionLocal();
		if(conn.getClient().getAttribute("username") == null) return false;
		if(!config.AllowPaper) return false;
		String username = conn.getClient().getAttribute("username").toString();
		RoomList.addLine(room,username,newline,c,size);
		return true;
	}

	public Map joinRoom(String room, String pass) {
		IConnection conn = Red5.getConnectionLocal();
		IClient client = conn.getClient();
		String uid = client.getAttribute("uid").toString();
		String username = client.getAttribute("username").toString();
		String nick = client.getAttribute("nick").toString();
		String level = client.getAttribute("level").toString();
		Map userinfo = clientMgr.getUserInfo(app, uid);
		
		if(!room.substring(0, 1).equals("#") || room.length() < 5) return null;
		
		if(userinfo == null) return null;
		
		// Room names begin with # and the id is everything after the fifth character; for example,
		// #room12 gives roomID 12.
		String roomID = room.substring(5);
		Room roomInfo = config.findRoom(roomID);

		Map result = null;
		try{
			// Any exception from RoomList.joinRoom returns null, the same result as a bad room
			// name or an unknown client.
			result = RoomList.joinRoom(room,uid,username,pass,level,userinfo,roomInfo);
		}catch(Exception e){
			return null;
		}
		// The string form of the result entry is parsed as a boolean. Only on true are the room
		// notice and admin notice sent, plus the welcome text when it is not empty.
		if(new Boolean(result.get("result").toString())) {
			String date = DateUtil.getTimeStamp(config.timeZone);
			RoomList.noticeRoom(room,server + " " + nick + " join " + roomInfo.getTitle(),date);
			
			NoticeAdmin(server + " " + nick + " join " + roomInfo.getTitle());
			String str = roomInfo.getWelcome();
			if (str != null && !str.equals(""))
				ServiceUtils.invokeOnConnection(conn, "roomWelcome", new Object[]{str});
		}
		return result;
	}
	
	/**
	 * Always returns true; the part notices go out only when RoomList.leaveRoom reports that the
	 * uid left.
	 */
	public boolean leaveRoom(String room) {
		IConnection conn = Red5.getConnectionLocal();
		IClient client = conn.getClient();
		String uid = client.getAttribute("uid").toString();
		String nick = conn.getClient().getAttribute("nick").toString();
		
		String roomID = room.substring(5);
		Room roomInfo = config.findRoom(roomID);
		Boolean result = RoomList.leaveRoom(room, uid);
		if(result) {
			String date = DateUtil.getTimeStamp(config.timeZone);
			RoomList.noticeRoom(room,server + " " + nick + " part " + roomInfo.getTitle(),date);
			
			NoticeAdmin(server + " " + nick + " part " + roomInfo.getTitle());
		}
		return true;
	}
	
	
	
	/**
	 * Reads the calling connection's level attribute; only the exact string admin passes.
	 */
	private boolean isAdministrator() {
		IConnection current = Red5.getConnectionLocal();
		String level = current.getClient().getAttribute("level").toString();
	    if(level.equals("admin")) {
	    	return true;
	    }else {
	    	return false;
	    }
	}
	
	/**
	 * A des starting with # is a room name; anything else is taken as a username for a private
	 * message. Text is filtered and then cut to 500 characters, so a 620-character message keeps
	 * its first 500.
	 */
	public boolean sendMessage(String des,String msg,String msgtype,Object set) {
		IConnection conn = Red5.getConnectionLocal();
		IClient client = conn.getClient();
		String user = client.getAttribute("username").toString();
		String nick = client.getAttribute("nick").toString();
		String uid = client.getAttribute("uid").toString();

		Map userinfo = clientMgr.getUserInfo(app, uid);
		String avatar = userinfo.get("avatar").toString();
			
		if(msg != null){
			//filter
			msg = config.filterMsg(msg);
			if(msg.length() > 500) {
				msg = msg.substring(0, 500);
			}
		}
    	
		String date = DateUtil.getTimeStamp(config.timeZone);
		if(des.substring(0, 1).equals("#")) {

			Boolean result = RoomList.sendMessage(des,nick,uid,avatar,msg,msgtype,set,date);
			if(!result) return false;
			//write log
			if(!msgtype.equals("2")) {
				config.savePublicMsg(user, des, msg, date);
			}
			return true;
		} else {
			return sendPrivateMsg(des,user,nick,avatar,msg,msgtype,set);
		}
	}
	
	/**
	 * A null nick, avatar or male leaves that field as it is. The updated map is stored back in
	 * clientMgr and pushed to every room, and it is saved to userHolder only for non-guests.
	 */
	public boolean updateUserInfo(String nick,String avatar,String male,Map info) {
		IConnection conn = Red5.getConnectionLocal();
		IClient client = conn.getClient();
		String user = client.getAttribute("username").toString();
		String oldNick = client.getAttribute("nick").toString();
		Boolean isGuest = false;
		if(client.getAttribute("level") != null) {
			isGuest = client.getAttribute("level").toString().equals("guest");
		}
		
		String uid = client.getAttribute("uid").toString();
		Map<String, Object> userinfo = clientMgr.getUserInfo(app, uid);
		String date = DateUtil.getTimeStamp(config.timeZone);
		//rename
		boolean isRename = false;
		// A rename is refused when renaming is off, or when the new nick has characters outside
		// A-Z, a-z and 0-9. It is also refused when the nick is banned, or when a registered or
		// online user holds it, unless it equals the caller's own username.
		if(nick != null && !oldNick.equals(nick)) {
			
			if(!config.AllowRename) return false;
			
			if(hasInvalidChars(nick)) return false;
			
			//check ban
			if(config.isBanned(nick,null)){
				return false;
			}
			
			//check member
			if(!user.equals(nick)) {
				Boolean isExist = userHolder.checkRegUser(nick);
				if(isExist){
					return false;
				}else{
					Boolean isOnline = clientMgr.checkNick(app, nick);
					if(isOnline){
						return false;
					}
				}
			}
			
			isRename = true;
			userinfo.put("nick", nick);
			client.setAttribute("nick", nick);
			
			if(isRename) {
				clientMgr.sendBroadcast(server+" "+user + " rename " + oldNick + " " + nick,date);

			}
			
			NoticeAdmin(server+" "+oldNick + " rename " + nick);
		}
		
		if(avatar != null){
			userinfo.put("avatar", avatar);
		}
		if(male != null) {
			userinfo.put("male",male);
		}
		
		// The info map is written back under the same uid, so later lookups in clientMgr return
		// the new nick, avatar and male values.
		clientMgr.addClient(userinfo,uid);
		
		//update room list
		Map<String, Room> rooms = config.AllRooms;
		Iterator it = rooms.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String str = (String) entry.getKey();
			Room u = rooms.get(str);
			if(u != null) {
				String room = u.getRoomName();
				// Each room's copy of this user is refreshed, and the rename notice goes only to
				// rooms where updateInfo returns true.
				boolean Result = RoomList.updateInfo(room,uid,userinfo);
				if(isRename && Result) {
					RoomList.noticeRoom(room,server+" "+user + " rename " + oldNick + " " + nick,date);
				}
			}
		}
		
		if(!isGuest) {	
			userHolder.updateUserInfo(user,nick,avatar,male,info);
		}
		return true;
	}
	
	/**
	 * Delivers only to a target present in users; otherwise, or with an empty sender or target, or
	 * when private messages are off, it returns false.
	 */
	private boolean sendPrivateMsg(String target,String sender,String nick,String icon,String msg,String msgtype,Object set) {
		if(sender == null || sender.equals("")) return false;
		if(target == null || target.equals("")) return false;
		if(!config.AllowPrivate) return false;
		IConnection current = Red5.getConnectionLocal();
		IConnection conn = users.get(target);
		if (conn != null) {
			String date = DateUtil.getTimeStamp(config.timeZone);
			
			((IServiceCapableConnection) current).invoke("newMessage", new Object[] { target, nick, icon,target,msg,set,msgtype,date }); 
			((IServiceCapableConnection) conn).invoke("newMessage", new Object[] { sender, nick, icon,target,msg,set,msgtype,date }); 
			config.savePrivateMsg(sender, target, msg, date);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * pass and memberOnly may be absent and then default to the empty string and off. maxnum is
	 * parsed from its string form, so "20" gives 20.
	 */
	public int addRoom(Map roomInfo) {
		if(roomInfo == null) return -1;
		
		String title = roomInfo.get("title").toString();
		String pass = Objects.toString(roomInfo.get("pass"), null);
		String tip = roomInfo.get("tip").toString();
		String welcome = roomInfo.get("welcome").toString();
		String who = roomInfo.get("owner").toString();
		int maxnum = new Integer(roomInfo.get("maxnum").toString());
		String memberOnly = Objects.toString(roomInfo.get("memberOnly"), null);
		
		if(!isAdministrator()) {
			return -1;
		}
		if(pass == null) pass = "";
		if(memberOnly == null) memberOnly = "off";
		
		int result = config.addRoom(title,tip,welcome,maxnum,who,pass,memberOnly);
		// A positive result from config.addRoom is the new room's id and is returned. clientMgr
		// receives only a flag saying whether a password is set, never the password itself.
		if(result > 0) {
			Boolean password = true;
			if(pass.equals("") || pass == null) password = false;
			clientMgr.newRoom(title,tip,maxnum,who,password,memberOnly,result);
			return result;
		}else {
			return -1;
		}  
	}
	
	/**
	 * Admin only; clientMgr drops the room only after config.removeRoom succeeds.
	 */
	public boolean removeRoom(String rid) {
		if(!isAdministrator()) {
			return false;
		}
		if(rid == null) return false;
		boolean result = config.removeRoom(rid);
		if(result) {
			clientMgr.deleteRoom(rid);
			return true;
		}else {
			return false;
		}  
	}
	
	/**
	 * Unlike addRoom, this reads pass and memberOnly with toString as well. clientMgr is updated
	 * only when config.updateRoom returns true.
	 */
	public boolean updateRoom(Map roomInfo) {
		if(!isAdministrator()) {
			return false;
		}
		
		if(roomInfo == null) return false;
		
		if(roomInfo.get("rid") == null) return false;
		String rid = roomInfo.get("rid").toString();
		String title = roomInfo.get("title").toString();
		String pass = roomInfo.get("pass").toString();
		String tip = roomInfo.get("tip").toString();
		String welcome = roomInfo.get("welcome").toString();
		String who = roomInfo.get("owner").toString();
		int maxnum = new Integer(roomInfo.get("maxnum").toString());
		String memberOnly = roomInfo.get("memberOnly").toString();
		boolean result = config.updateRoom(rid,title,welcome,tip,maxnum,who,pass,memberOnly);
		if(result) {
			Boolean password = true;
			if(pass.equals("") || pass == null) password = false;
			clientMgr.updateRoom(rid,title,tip,maxnum,who,password,memberOnly);
		}
		return result;
	}
	
	/**
	 * Admin only; it clears the drawing paper through drawMgr.
	 */
	public boolean clearWhitePaper() {
		if(!isAdministrator()) {
			return false;
		}
		drawMgr.clearPaper();
		return true;
	}
	
	/**
	 * serverName and paperInterval take effect here, before config.updateConfig runs and whatever
	 * it returns.
	 */
	public boolean updateConfig(Map set) {
		if(!isAdministrator()) {
			return false;
		}
		IConnection current = Red5.getConnectionLocal();
		String sender = current.getClient().getAttribute("nick").toString();
		
		String date = DateUtil.getTimeStamp(config.timeZone);
		
		if(set.get("serverName") != null) {
			String s = set.get("serverName").toString();
			server = s;
		}
		
		if(set.get("paperInterval") != null) {
			int t = new Integer(set.get("paperInterval").toString());
			drawMgr.setTime(t);
		}
		
		boolean result = config.updateConfig(set);

		// On/off broadcasts go out only for keys present in set, and they report the value config
		// holds after the update.
		if(result) {
			if(set.get("AllowPrivate") != null) {
				if(config.AllowPrivate) {
					clientMgr.sendBroadcast(server+" "+sender+" private on",date);
				}else {
					clientMgr.sendBroadcast(server+" "+sender+" private off",date);
				}
			}
			
			if(set.get("AllowPaper") != null) {
				if(config.AllowPaper) {
					clientMgr.sendBroadcast(server+" "+sender+" whitePaper on",date);
				}else {
					clientMgr.sendBroadcast(server+" "+sender+" whitePaper off",date);
				}
			}
			
			if(set.get("AllowRename") != null) {
			if(config.AllowRename) {
					clientMgr.sendBroadcast(server+" "+sender+" allowRename on",date);
				}else {
					clientMgr.sendBroadcast(server+" "+sender+" allowRename off",date);
				}
			}
		}
		return result;
	}

	/**
	 * receiver alluser sends to every client and also stores the text as news. allroom sends to
	 * each configured room, and any other value is used as a single room name.
	 */
	public boolean sendBroadcast(String txt,String receiver) {
		if(!isAdministrator()) {
			return false;
		}
		
		IConnection current = Red5.getConnectionLocal();
		String sender = current.getClient().getAttribute("nick").toString();
		
		String date = DateUtil.getTimeStamp(config.timeZone);
		
		if(receiver.equals("alluser")) {
			clientMgr.sendBroadcast(server+" "+sender+" broadcast "+txt,date);
			config.addNews(txt);
		} else if(receiver.equals("allroom")){
			Map<String, Room> rooms = config.AllRooms;
			Iterator it = rooms.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				String str = (String) entry.getKey();
				Room u = rooms.get(str);
				if(u != null) {
					String room = u.getRoomName();
					RoomList.noticeRoom(room,server+" "+sender+" broadcast "+txt,date);
				}
			}
		}else {
			RoomList.noticeRoom(receiver,server+" "+sender+" broadcast "+txt,date);
		}
		return true;
	}
	
	/**
	 * Admin only; the index string is passed to config unchanged.
	 */
	public boolean removeNews(String index) {
		if(!isAdministrator()) {
			return false;
		}
		return config.removeNews(index);
	}
	
	/**
	 * Admin only; it changes the caller's own password, checked against oldpass by userHolder.
	 */
	public boolean modifyAccount(String oldpass,String newpass) {
		if(!isAdministrator()) return false;
		IConnection current = Red5.getConnectionLocal();
		String sender = current.getClient().getAttribute("username").toString();
		log.debug("changeAccount:"+sender);
		return  userHolder.changePassword(sender, oldpass, newpass);
	}
	
	public boolean removeUser(String u) {
		if(!isAdministrator()) {
			return false;
		}
		// The admin account cannot be deleted under any letter case, such as Admin or ADMIN.
		if(u.toLowerCase().equals("admin")) return false;
		return userHolder.deleteRegUser(u);
	}
	
	public boolean updateChatConfig(String act,String newStr) {
		if(!isAdministrator()) {
			return false;
		}
		// act is matched without regard to case; an unknown act returns false.
		act = act.toLowerCase();
		if(act.equals("banlist")){
			return config.updateBanList(newStr);
		}else if(act.equals("banip")){
			return config.updateBanIp(newStr);
		}else if(act.equals("filterwords")){
			return config.updateFilterWords(newStr);
		}
		return false;
	}
	
	/**
	 * Each admin connection that can take service calls gets AdminMessage with the text and a
	 * timestamp taken at the moment of sending.
	 */
	private void NoticeAdmin(String msg) {
		Iterator it = AdminGroup.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String str = (String) entry.getKey();
			IConnection u = AdminGroup.get(str);
			if (u instanceof IServiceCapableConnection) {
				String date = DateUtil.getTimeStamp(config.timeZone);
				
				((IServiceCapableConnection) u).invoke("AdminMessage", new Object[] { msg,date });
			}
		}
	}
	
	/**
	 * The caller must be an admin or an owner of the room, and target is looked up by username in
	 * users. kickuser is the only act handled; any other act returns false.
	 */
	public boolean manageRoom(String act,String room,String target){
		//check room name
		if(!room.substring(0, 1).equals("#") || room.length() < 5){
			return false;
		}
		
		IConnection current = Red5.getConnectionLocal();
		String sender = current.getClient().getAttribute("username").toString();
		String nick = current.getClient().getAttribute("nick").toString();
		
		String roomID = room.substring(5);
		Room roomInfo = config.findRoom(roomID);
		
		//check permission
		Boolean isAdmin = isAdministrator();
		Boolean isOwner = config.isRoomOwner(roomID,sender);
		
		if(!isAdmin && !isOwner){
			return false;
		}

		IConnection conn = users.get(target);
		if(conn == null) return false;
		IClient client = conn.getClient();
		String u = client.getAttribute("username").toString();
		
		act = act.toLowerCase();
		Boolean result = false;
		if(act.equals("kickuser")){ 
			result = kickUser(nick,isAdmin,client,u,roomID,roomInfo);
		}
		return result;
	}

	/**
	 * An admin can never be kicked, and a non-admin caller cannot kick anyone whose nick
	 * config.isRoomOwner accepts for the room. The target leaves the room, a notice names both
	 * sides, and the username is black-listed until its next login.
	 */
	private boolean kickUser(String manager,Boolean isAdmin,IClient client,String target,String rid,Room room){
		String level = client.getAttribute("level").toString();
		String n = client.getAttribute("nick").toString();
		String roomName = room.getRoomName();
		if(level.equals("admin")) return false;
		if(!isAdmin && config.isRoomOwner(rid, n)) return false;
		String uid = client.getAttribute("uid").toString();
		RoomList.removeFromRoom(roomName, uid);
		
		String date = DateUtil.getTimeStamp(config.timeZone);
		RoomList.noticeRoom(roomName,server+" "+ manager + " kick " +n,date);
		
		NoticeAdmin(server+" "+manager + " kick "+ n+" " + room.getTitle() );
		
		room.addBlackList(target);
		
		return true;
	}
}
