/*
 * Runs a multi-room chat server on Red5: it checks who may connect, keeps each user's session,
 * routes room and private messages, and lets admins and room owners manage rooms, settings and
 * camera streams. connect checks the connect parameters and credentials, either against a remote
 * gateway or against the local UserManager. logicConnection then stores the username as a client
 * attribute and registers the session in clientMgr and userConns. Every later client-invoked
 * method reads that attribute from the thread-local connection to find its caller. Room data lives
 * in config.AllRooms and clientMgr, RoomList delivers room notices, and most events are also
 * copied to the connections in adminConns. appStart must run first because it builds config and
 * every manager the other methods use.
 */
package org.renraren.sothink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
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
import org.renraren.server.api.stream.IBroadcastStream;
import org.renraren.server.api.stream.IPlayItem;
import org.renraren.server.api.stream.IPlaylistSubscriberStream;
import org.renraren.server.api.stream.IStreamAwareScopeHandler;
import org.renraren.server.api.stream.ISubscriberStream;
import org.renraren.server.net.remoting.RemotingClient;
import org.renraren.sothink.utils.DateUtil;
import org.springframework.core.io.Resource;

public class Application extends ApplicationAdapter implements IStreamAwareScopeHandler
{
	public Log log = LogFactory.getLog(Application.class);
	public UserManager userHolder;
	public roomManager RoomList;
	public ClientManager clientMgr;
	public DrawManager drawMgr;	
	public Config config;
	/**
	 * Scope passed to appStart; the stream lookups in disconnect and manageRoom search it for a
	 * user's room stream.
	 */
	private IScope appScope = null;
	/**
	 * Cap on logged-in users checked in connect; with 5, a sixth login is rejected with E000 while
	 * five are online. A value of 0 or less turns the check off.
	 */
	private int maxOnline = 5;
	/**
	 * Username to IConnection for sessions whose level is "admin"; logicConnection adds to it,
	 * disconnect removes from it, and broadcastAdmin sends to every entry.
	 */
	private Map adminConns=new ConcurrentHashMap();
	/**
	 * Username to that user's current connection; used for private messages, replacing a duplicate
	 * login, kicking, and resolving publishers in the stream callbacks.
	 */
	private Map userConns=new ConcurrentHashMap();	
	public Application() 
	{
	}
	public boolean appStart(IScope appScope)	
	{	
		// Stored before super.appStart so the field is set before any other handler can need it.
		this.appScope = appScope;
		super.appStart(appScope);
		config = new Config();
		//get dataDir
		Resource dataDir=appScope.getResource("data");
		String dataPath="./data/";
		try{
			dataPath=dataDir.getFile().getCanonicalPath();
			// The trailing slash lets callers append file names directly to dataPath.
			dataPath+="/";
		}catch(IOException ioe){}
		
		this.setGhostConnsCleanupPeriod(300);	 //每隔5分钟,Red5对于全部的IConnection进行检查
		// TTL and ghost cleanup together let the server drop clients that stop answering.
		this.setClientTTL(10);                   //client time to live
		
		//init conifg
		config.dataDir=dataPath;
		// config must be initialised before the managers below, because connect and every room
		// method read its flags, rooms and database mode.
		config.init();
		//init ClientManager
		clientMgr=new ClientManager("userlist",false,appScope);
		
		//init user config		
		userHolder=new UserManager(dataPath);
		//init RoomList
		RoomList=new roomManager(this.appScope);	
		//delete oldUser test
		clientMgr.clear(appScope);
		//init draw
		drawMgr=new DrawManager(this.appScope);
		
		//counter 
		InetAddress addr;
		try
		{
			// Posts this host's address and maxOnline as a form body to a remote statistics
			// endpoint. Any failure is swallowed, so startup still returns true.
			addr=InetAddress.getLocalHost();
			String ip=addr.getHostAddress();
			String param = "ip="+ip+"&maxOnline="+maxOnline+"&server=red5&version=1.5";
			String server = "http://stats.example/chat/statistics.php";
			try
			{				
				URL url = new URL(server);				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();				
				conn.setDoOutput(true);				
				conn.setRequestMethod("POST");				
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());				
				wr.write(param);				
				wr.flush();				
				wr.close();				
				// Opening the input stream makes HttpURLConnection actually send the POST; the
				// response body is never read.
				conn.getInputStream();				
			}
			catch (Exception e)
			{			
			}             
		}
		catch(Exception e)
		{
		}
		return true;
	}
	public boolean connect(IConnection conn, IScope scope, Object[] params)	
	{	
		// params[0] is the username, a second param marks a member login with that password, and a
		// third param equal to "true" asks to register a new account.
		if(params==null||params.length<1)
		{
			this.rejectClient("E001");
			return false;
		}
		//get user info by params
		String username=params[0].toString();

	    // Only ASCII letters and digits are accepted, so a username can never contain the "_" used
	    // to split stream names or the "~" used in notice strings.
	    if(Application.hasInvalidChars(username))
		{
			this.rejectClient("E002");
			return false;
		}

		String password=null;
		Boolean is_register=false;
		String status = null;

		// 获取用户角色,guest访客,member注册用户
		
    	if(params.length>1)	{		
            password=params[1].toString();	
            // 成员登陆
            status="member";
            
            // 尝试注册新会员
            if(params.length>2)
            {
            	String is_reg=params[2].toString();	
            	// Registration is only considered when a password was also given, and it is
            	// refused when config.AllowRegister is off.
            	if (is_reg.equals("true"))
            	{
            		is_register = true;
            		if(!this.config.AllowRegister)
            		{
            			this.rejectClient("E004");
            			return false;      			
            		}
            	}
            }
        } 
    	else 
		{
        	// 游客登陆            
        	status="guest";
            
        	// With only a username, the client is a guest, which config.AllowGuestLogin must
        	// allow.
        	if(!this.config.AllowGuestLogin) 
			{
                this.rejectClient("E003");
                return false;            
        	}
		}
    	
    	// check max clients
    	int onlineLen=0;		
		if(maxOnline>0)		
		{			
			// The capacity check comes before the ban check and super.connect, so a full server
			// rejects even banned users with E000.
			onlineLen=this.clientMgr.clientLength();			
			if(onlineLen>=maxOnline)	
			{			
				this.rejectClient("E000");				
				return false;			
			}
		}
		// ip address and useragent 
		String ipaddr=conn.getRemoteAddress();		
		// The client's swfUrl connect parameter is used as the user-agent text in the log line and
		// in the admin notice.
		String useragent=conn.getConnectParams().get("swfUrl").toString();
		
		// sys log
		this.log.debug("Client "+username+" login "+" From "+ipaddr+" In "+useragent);
		
    	// check is ban username or ipaddress	
		if(this.config.isBanned(username,ipaddr))	 
		{	
			this.rejectClient("E005");		
			return false;	
		}

    	// check parent connect
    	if(!super.connect(conn, scope, params))
    	{   
    		// super.connect runs only after the capacity, ban and role checks have passed, so
    		// rejected clients never reach the parent handler.
    		this.rejectClient("E008");   
    		return false; 
    	}
		
    	// check duplicate account/cookice nick
    	Boolean bln_u=this.clientMgr.checkNick(username);	
		// A guest may not take a name that is already online. Members with the same name are
		// allowed through here and replace the old session further down.
		if(bln_u&&status.equals("guest"))	
		{		
			this.rejectClient("E006");			
			return false;	
		}
		
    	// await client info from database
    	Map userinfo = null;
        // Any database setting other than "file" sends the login to the remote gateway; the method
        // named by classPath plus ".doLogin" receives username, password and the register flag.
        if(!this.config.database.equalsIgnoreCase("file"))
        {
            RemotingClient client = new RemotingClient(this.config.gatewayURL);
    		Object result = client.invokeMethod(this.config.classPath+".doLogin",new Object[]{username,password,is_register});

            // A null gateway result is a refusal: guests and registrations get E006, and a member
            // login gets E007.
            if(result==null)
            {
            	if(status.equals("guest") || is_register.booleanValue()==true)
            	{
            		this.rejectClient("E006");
            	}
            	else
            	{
            		this.rejectClient("E007");  
            	}
            	return false;
            }    	   	
            
            //帐号重复登录的处理
            if(bln_u){
        		//remove oldconn,下线通知		
	    		IConnection oldconn=(IConnection)this.userConns.get(username);//找到出问题的对应用户的旧的链接		
	    		// The older session for this name is closed before the new one is registered.
	    		oldconn.close();//这里会自动触发Disconnect事件，已处理		
	    		// The thread-local connection is bound again to the new connection, because
	    		// logicConnection reads Red5.getConnectionLocal and must not act on the closed
	    		// one.
	    		Red5.setConnectionLocal(conn);	
				}
            // In gateway mode the gateway's result, as text, becomes the user's level, and no
            // userinfo map is passed.
            this.logicConnection(username, result.toString(),null);		
            return true;
			
        }
        else
        {
        	// In file mode, a guest is refused a name that belongs to a registered account, even
        	// if no one with that name is online.
        	Boolean b_user=this.userHolder.checkRegUser(username);
        	if(status.equals("guest")){
        		if(b_user){
        			this.rejectClient("E006");
            		return false;
        		}
        	}else if(is_register.booleanValue()){
        		if(b_user||bln_u){
        			this.rejectClient("E006");
			    	return false;
        		}
        		// 需要检测帐号是否含guest,是的话,也不注册
        		if(username.indexOf("guest")!=-1)
        		{
        			this.rejectClient("E002");
			    	return false;
        		}
        		
            	// The new account is stored with only a password; the other profile fields start
            	// as null.
            	Boolean bln_r = userHolder.addUser(username,null,password,null,null);
            	status="member";            	
            	if(!bln_r){            	            		
            		this.rejectClient("E007");
            		return false;
            	}					
        	}else{
        		if(!b_user){            		
            		this.rejectClient("E007");
            		return false;
        		}else{
        			// checkLogin returns the stored level of the account, or null when the
        			// password does not match.
        			status=userHolder.checkLogin(username, password);	
        			if(status==null)
        			{            				
        				this.rejectClient("E007");
        				return false;
        			}
				        		
        			if(bln_u)
	        		{  
	        			//remove oldconn,下线通知		
	            		IConnection oldconn=(IConnection)this.userConns.get(username);//找到出问题的对应用户的旧的链接		
	            		oldconn.close();//这里会自动触发Disconnect事件，已处理		
	            		Red5.setConnectionLocal(conn);		        		
	        		}
        		}
        		
        	}
        
       		// Guests have no stored profile, so only members and admins load userinfo to override
       		// the default nick, avatar and gender.
       		if(!status.equals("guest"))
       		{
				userinfo=userHolder.getUserInfo(username);
			}
        }
        this.logicConnection(username, status,userinfo);		
        return true;
		
	}
	
	/**
	 * Binds a logged-in session to the current connection. The thread-local connection must be the
	 * new client's, which is why connect rebinds it after closing a duplicate. A null username or
	 * status rejects with E006 instead.
	 */
	public void logicConnection(String username, String status,Map userinfo)	
	{	
		IConnection conn=null;		
		conn=Red5.getConnectionLocal();	
		//status and username
		if(status==null||username==null)	
		{		
			this.rejectClient("E006");
			
		} 
		else
		{	
			IClient client=conn.getClient();	
			String clientId=client.getId();	
			// Every other client-invoked method finds its caller through this "username"
			// attribute.
			client.setAttribute("username",username);
			if(status.equals("admin"))			
			{							
				this.adminConns.put(username, conn);			
			}	

			String ipaddr=conn.getRemoteAddress();	
			
			//client userinfo
			User clientinfo=new User();	
			clientinfo.username=username;	
			clientinfo.level=status;	
			clientinfo.id=clientId;	
			clientinfo.ip=ipaddr;	
			clientinfo.nick=username;	
			// Default profile; an optional userinfo map below may override avatar, nick and male.
			clientinfo.avatar="e1";	
			clientinfo.status="online";	
			clientinfo.lastLoginTime=new Date();	
			// formatTime keeps the login time as epoch milliseconds beside the Date.
			clientinfo.formatTime=clientinfo.lastLoginTime.getTime();				
			if(userinfo!=null)			
			{				
				// The values are copied in order: avatar, then nick, then male. A missing key
				// throws on toString and stops the copy, so any value copied before it stays set.
				try
				{				
					clientinfo.avatar=userinfo.get("avatar").toString();					
					clientinfo.nick=userinfo.get("nick").toString();					
					clientinfo.male=userinfo.get("male").toString();
				}		
				catch(Exception e)		
				{				
										
				}	
			}	
			//ClientManager user	
			this.clientMgr.addClient(clientinfo,username);		
			//put to userConns				
			this.userConns.put(username, conn);			
			// The client receives its own User record and the raw profile map, then the server
			// settings for its level and the draw manager's current time.
			ServiceUtils.invokeOnConnection(conn,"setClientInfo",new Object[]{clientinfo,userinfo});	
			ServiceUtils.invokeOnConnection(conn,"setServerInfo",new Object[]{this.config.getServerInfo(status),this.drawMgr.getTime()});
			//draw start			
			drawMgr.start();	
			//clear user blacklist
			clearBlackList(username);			
			// admin Notification
			String useragent=conn.getConnectParams().get("swfUrl").toString();
			String advertMsg=username+"~"+clientinfo.nick+" connect "+ipaddr+" "+useragent;	
			this.broadcastAdmin(advertMsg);
		}	
	}
	
	/**
	 * Cleans up after a session ends. Any exception in the cleanup is swallowed, so the draw-pause
	 * check and super.disconnect still run.
	 */
	public void disconnect(IConnection conn,IScope scope)
	{	
		if(conn==null||conn.getClient()==null)
			return;
		IClient c=conn.getClient();//取到对应的链接一个对应的客户	
		try	
		{
			//取到用户数据返货User
			String username=c.getAttribute("username").toString();
			User clientinfo=this.clientMgr.getUserInfo(username);//屌用ClientInfo得到相应值
			String nick=clientinfo.nick;
			String t_id=c.getId();
			// a_id is the client id of the connection currently registered for this username.
			String a_id=((IConnection)this.userConns.get(username)).getClient().getId();
			//若连接id相同
			if(t_id.equals(a_id))	
			{				
				//remove from room and private users and update in room				
				for(Iterator it=this.config.AllRooms.entrySet().iterator();it.hasNext();)				
				{					
					Map.Entry entry=(Map.Entry)it.next();
					String roomid=(String)entry.getKey();				
					Room room=(Room)this.config.AllRooms.get(roomid);				
					if(room!=null)		
					{						
						String roomTitle=room.getTitle();						
						// roomid now holds the room name without its leading "#", which is the
						// form used in stream names and clientMgr room keys.
						roomid=this.stripHash(room.getRoomName());						
						try							
						{		
							// A user's camera stream in a room is published as "#" + room name +
							// "_" + username. It is stopped so that a stream does not outlive its
							// publisher.
							IBroadcastStream stream = this.getBroadcastStream(appScope,"#"+roomid+"_"+username);								
							if(stream!=null)								
							{									
								stream.stop();								
							}							
						}						
						catch(Exception e)							
						{								
						}						
						// Star status is removed in every room, even rooms the user was not in.
						room.removeStar(username);	
						//删除当前房间人列表
						if(this.clientMgr.removeClientFromRoom(username, roomid))					
						{						
							//notice in room users	
							String dt=DateUtil.getTimeStamp(this.config.timeZone);		
							// Only rooms the user was actually in, where removeClientFromRoom
							// returned true, get a part notice.
							RoomList.noticeRoom(roomid, username + "~" + nick + " part " + roomTitle,dt,room);
							//消息到admin
							this.broadcastAdmin(username + "~" + nick + " part " + roomTitle);
						}					
					}					
				}
				this.userConns.remove(username);
				if(clientinfo.level!=null&&clientinfo.level.equals("admin"))					
				{						
					this.adminConns.remove(username);					
				}			
				//remove from global user,发广播：`quit移除用户					
				if(this.clientMgr.removeClient(username)!=null)
				{						
					String dt=DateUtil.getTimeStamp(this.config.timeZone);						
					//users quit chat,发广播：`quit移除用户
					this.clientMgr.sendBroadcast(username+"~"+nick+" quit",dt);
					// admin Notification			
					this.broadcastAdmin(username+"~"+nick+" quit");
				}		
			}
		}
		catch(Exception e)	
		{	
		}		
		//get current online user none			
		if(this.clientMgr.clientLength()<=0)
		{			
			//if null pause system draw & time event			
			drawMgr.pause();			
		}			
		super.disconnect(conn, scope);	
	}
	
	/**
	 * Returns true if the string has any character outside A-Z, a-z and 0-9; an empty string
	 * returns false.
	 */
	private static boolean hasInvalidChars(String str) 
	{	
		Pattern p=Pattern.compile("[^A-Za-z0-9]+");		
		Matcher m=p.matcher(str);		
		return m.find();	
	}
	
	/**
	 * Called on each login, so a kicked user can rejoin after reconnecting.
	 */
	private void clearBlackList(String username)
	{
		Room room;
		for(Iterator it=this.config.AllRooms.entrySet().iterator();it.hasNext();)				
		{					
			Map.Entry entry=(Map.Entry)it.next();
			String roomid=(String)entry.getKey();				
			room=(Room)this.config.AllRooms.get(roomid);				
			if(room!=null)		
			{						
				room.removeBlackList(username);	
			}					
		}
	}

	/**
	 * Drops one leading "#" if present, so "#abcd7" becomes "abcd7" while "abcd7" is unchanged. An
	 * empty string throws from substring.
	 */
	private static String stripHash(String roomid)
	{		
		if(roomid.substring(0,1).equals("#")){			
			roomid=roomid.substring(1);		
		}		
		return roomid;	
	}

	/**
	 * Returns false when the caller has no login attribute or the whiteboard (config.AllowPaper)
	 * is off. Otherwise it hands the stroke to RoomList under the room name without "#".
	 */
	public boolean drawLine(String roomname,Map location,String tocd)	
	{	
		//get server user
		IClient client=null;		
		IConnection conn=Red5.getConnectionLocal();		
		client=conn.getClient();		
		//if null return false ||没登陆返回false		
		if(client.getAttribute("username")==null)
		{			
			return false;
		}			
		if(!this.config.AllowPaper)
		{			
			return false;
		}
		//task add user & user:location && time:paper && get JSON data
		String username = client.getAttribute("username").toString();
		roomname=this.stripHash(roomname);		
		RoomList.addLine(roomname, username, location, tocd);		
		return true;	
	}

	/**
	 * Joins with no password and with camera and microphone both false.
	 */
	public Map joinRoom(String roomname)	
	{	
		return joinRoom(roomname,null,false,false);	
	}	
	public Map joinRoom(String roomname,String roompass)	
	{	
		return joinRoom(roomname,roompass,false,false);	
	}
	/*
	 * join in room action if succ and
	 * broadcast server msg to all room user
	 * 1. add currentuser joinroom
	 * 2. get current user and log join in msg
	 * 3. send to current room
	 */
	public Map joinRoom(String roomname,String roompass,Boolean hasCamera,Boolean hasMicro)	
	{	
		IClient client=null;	
		IConnection conn=Red5.getConnectionLocal();
		client=conn.getClient();
		String username=client.getAttribute("username").toString();
		User clientinfo =this.clientMgr.getUserInfo(username);

		String nick=clientinfo.nick;
		// The camera flag is written to the shared User record before the join is attempted, so it
		// sticks even if the join fails.
		clientinfo.haveCamera=hasCamera;
		if(roomname.substring(0,1).equals("#")&&roomname.length()>=5)		
		{
			//get room name
			String roomn=roomname.substring(5);
			//get database room		
			Room room=this.config.findRoom(roomn);//把房间名称传给下面的定位
			//if no find return false
			roomname=this.stripHash(roomname);			
			if(room==null)		
			{			
				return null;			
			}			
			//if have room name and password not null
			try
			{
				Map roomtmp = this.clientMgr.joinRoom(roomname, username, roompass,clientinfo,room);// 核心方法
				// The "result" entry is read as text, and only "true" (in any case) counts as
				// success; a map without that key throws, and the method returns null.
				boolean bln=new Boolean(roomtmp.get("result").toString()).booleanValue();
				if(bln)
				{
					//log join in msg--
					String dt=DateUtil.getTimeStamp(this.config.timeZone);
					// The user record is read again after the join, so the notice carries the
					// state that clientMgr.joinRoom just updated.
					clientinfo=this.clientMgr.getUserInfo(username);//与上面相同
					// 消息添加到公屏之上
					RoomList.noticeRoom(roomname, username+"~"+nick+" join "+room.getTitle(),dt, clientinfo,room);
					this.broadcastAdmin(username+"~"+nick+" join "+room.getTitle());
					
					String welcome=room.getWelcome();
					if(welcome!=null&&!welcome.equals(""))
					{
						// A welcome message is sent only to the joining connection, and only when
						// the room has a non-empty one.
						ServiceUtils.invokeOnConnection(conn,"roomWelcome",new Object[]{welcome});
					}
				}
				return roomtmp;
			}
			catch(Exception e)
			{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Always returns true, whether or not the user was in the room. The part notice and admin
	 * message are sent only when clientMgr actually removed the user.
	 */
	public boolean leaveRoom(String roomname)	
	{	
		roomname=this.stripHash(roomname);		
		IClient client=null;		
		IConnection conn=Red5.getConnectionLocal();		
		client=conn.getClient();		
		String username=client.getAttribute("username").toString();		
		User clientinfo =this.clientMgr.getUserInfo(username);		
		String nick=clientinfo.nick;		
		boolean bln=false;		
		// After the "#" is stripped, the four-character prefix is skipped, so "abcd7" gives room
		// id "7".
		String roomn=roomname.substring(4);		
		Room room=this.config.findRoom(roomn);	
		bln=this.clientMgr.removeClientFromRoom(username, roomname);		
		if(bln)	
		{			
			String dt=DateUtil.getTimeStamp(this.config.timeZone);		
			String roomid=roomname.substring(4);			
			Room roomtmp=this.config.findRoom(roomid);			
			RoomList.noticeRoom(roomname, username+"~"+nick+" part "+room.getTitle(),dt, roomtmp);			
			this.broadcastAdmin(username+"~"+nick+" part "+room.getTitle());	
		}	
		return true;	
	}

	/**
	 * True only when the caller's current level is "admin". A missing user record or a null level
	 * throws, which is caught and returns false.
	 */
	private boolean isAdmin()
	{
		String username=null;		
		String status=null;		
		IClient client=null;		
		IConnection conn=Red5.getConnectionLocal();		
		client=conn.getClient();		
		username = client.getAttribute("username").toString();		
		User clientinfo=this.clientMgr.getUserInfo(username);		
		try
		{
			status=clientinfo.level;
			if(status.equals("admin"))
			{
				return true;
			}
			else
			{
				return false;
			}			
		} 
		catch(Exception e)
		{
			return false;
		}
	}
	
	/*
	 * send message action
	 */
	public boolean sendMessage(String toUser, String message,String expreStr,Object expreType)
	{
		IClient client=null;	
		IConnection conn=Red5.getConnectionLocal();
		
		String ipaddr=conn.getRemoteAddress();
		client=conn.getClient();		
		String username=client.getAttribute("username").toString();		
		User clientinfo =this.clientMgr.getUserInfo(username);		
		String avatar=clientinfo.avatar;		
		String nick=clientinfo.nick;
		
		// Filtering runs before truncation, so the 500-character limit applies to the filtered
		// text; a 620-character result keeps its first 500.
		if(message!=null)
		{
			message=this.config.filterMsg(message);
			// 公屏发言限定长度为500字符
			if(message.length()>500){
				message=message.substring(0,500);
			}
		}		
		boolean bln=false;
		String dt=DateUtil.getTimeStamp(this.config.timeZone);
		// 往房间+共有消息
		// 公屏或者桌面消息
		if(toUser!=null&&toUser.startsWith("#")){
			String roomid=this.stripHash(toUser);			
			String roomn=roomid.substring(4);			
			Room roomtmp=this.config.findRoom(roomn);			
			bln=this.RoomList.sendMessage(roomid,username,nick,avatar,message,expreStr,expreType,dt,roomtmp);			
			if(!bln){				
				return false;			
			}	
			// Room messages are logged through savePublicMsg unless expreStr is "2"; a null
			// expreStr throws here, after the message has already been sent.
			if(!expreStr.equals("2")){				
				this.config.savePublicMsg(username,ipaddr,roomid,message,dt);		
			}			
			return true;		
		}
		

		// Private messages need config.AllowPrivate and a recipient who is currently online;
		// otherwise the method returns false.
		if(this.config.AllowPrivate)		
		{		
			if(username==null||username.equals(""))	
			{			
				//sender error 			
				return false;			
			}			
			if(toUser==null||toUser.equals(""))
			{			
				//touser error 			
				return false;			
			}						
			// 私聊
			IConnection touserconn=null;	
			IConnection fromuserconn=Red5.getConnectionLocal();
			String fromip=fromuserconn.getRemoteAddress();				
			touserconn=(IConnection)this.userConns.get(toUser);					
			if(touserconn!=null)		
			{			
				// The timestamp is taken again at delivery, and the same value is passed to the
				// client and to savePrivateMsg.
				dt=DateUtil.getTimeStamp(this.config.timeZone);							
				((IServiceCapableConnection)touserconn).invoke("newMessage", new Object[]{username,nick,avatar,toUser,message,expreType,expreStr,dt});					
				// save private msg
				this.config.savePrivateMsg(username,fromip,toUser,message,dt);
				return true;			
			}
		}
		
		return false;
	}
	
	/**
	 * Forwards an action of the given type to one online user through the client method
	 * "privateAct". It returns false when the target is empty or offline, and nothing is logged or
	 * checked against AllowPrivate.
	 */
	public boolean privateAction(String toUser,String type)
	{
		if(toUser==null||toUser.equals(""))
		{
			return false;
		}
		IConnection touserconn=null;
		IClient client=null; 	
		IConnection conn=Red5.getConnectionLocal();
		client=conn.getClient();
		
		String username=client.getAttribute("username").toString();		
		User clientinfo =this.clientMgr.getUserInfo(username);		
		String avatar=clientinfo.avatar;		
		String nick=clientinfo.nick;
		
		touserconn=(IConnection)this.userConns.get(toUser);			
		//if null not send message			
		if(touserconn!=null)			
		{	
			String dt=DateUtil.getTimeStamp(this.config.timeZone);		
			((IServiceCapableConnection)touserconn).invoke("privateAct",new Object[]{username,nick,avatar,toUser,type,dt});
			
			return true;			
		}		
		return false;		
	}
	
	// chat action 
	public boolean chatAction(String act,Map message)
	{
		if(act==null)	
		{		
			return false;	
		}
		IClient client=null; 	
		IConnection conn=Red5.getConnectionLocal();	
		String username;		
		User clientinfo;
		try	
		{		
			client=conn.getClient();		
			username=client.getAttribute("username").toString();			
			clientinfo=this.clientMgr.getUserInfo(username);			
		}	
		catch(Exception e)	
		{		
			return false;		
		}		
		String roomid=clientinfo.room;			
		String nickname=clientinfo.nick;			
		String dt=DateUtil.getTimeStamp(this.config.timeZone);		
		//change status	
		if(act.equalsIgnoreCase("changeStatus"))
		{			
			if(!message.containsKey("status"))
			{				
				return false;			
			}	
			
			String newstatus=message.get("status").toString();			
			clientinfo.status=newstatus;			
			this.clientMgr.updateClientInfo(clientinfo,username);			
			// The change is broadcast to all users through clientMgr, but only while the caller is
			// in a room; the stored record is updated either way.
			if(roomid!=null)			
			{				
				this.clientMgr.sendBroadcast(username+"~"+nickname+" newstatus "+newstatus,dt);	
			}
			
		} 
		// change hardware cam/micro
		else if(act.equalsIgnoreCase("changeHardware"))
		{
			if(!message.containsKey("haveCam"))
			{				
				return false;			
			}	
			
			String newhard=message.get("haveCam").toString();			
			// Boolean's String constructor gives true only for "true" in any case, so "yes" or "1"
			// turn the camera flag off.
			Boolean bln_newHard=new Boolean(newhard);			
			clientinfo.haveCamera=bln_newHard;			
			this.clientMgr.updateClientInfo(clientinfo,username);			
			if(roomid!=null)
			{				
				this.clientMgr.sendBroadcast(username+"~"+nickname+" hardware "+bln_newHard,dt);	
			}		
		}	
		return true;	
	}
	
	/*
	 * update user info action && log
	 */
	public boolean updateUserInfo(String nick,String avatar,String male,Map userinfo)	
	{	
		IConnection conn=null;		
		IClient client=null;		
		conn=Red5.getConnectionLocal();		
		client=conn.getClient();	
		String username=client.getAttribute("username").toString();	
		String dt=null;		
		boolean bln=false;		
		String roomid=null;		
		User clientinfo=this.clientMgr.getUserInfo(username);		
		String old_nick=clientinfo.nick;		
		boolean isGuest=false;
		
		if(clientinfo.level!=null)
		{
			isGuest=clientinfo.level.equals("guest");
		}
		dt=DateUtil.getTimeStamp(this.config.timeZone);		
		// A rename happens only when a different nick is given. Sending the same nick or null
		// keeps the current one and still updates avatar and gender.
		if(nick!=null&&!old_nick.equals(nick))
		{		
			
			//if rename not allowed			
			if(!this.config.AllowRename){			
				return false;		
			}			
			//is invalid chars			
			bln=Application.hasInvalidChars(nick);	
			// isBanned is checked with no IP, so only the name lists apply to the new nick.
			if(bln||this.config.isBanned(nick,null)) 	
			{			
				return false;		
			}			
			//check duplicate nick
			if(!username.equals(nick))
			{
				if(this.userHolder.checkRegUser(nick))			
				{				
					return false;			
				}
				if(this.clientMgr.checkNick(nick))			
				{				
					return false;			
				}	
			}	
			
			// bln now means a rename happened, which picks the room notice below.
			bln=true;			
			clientinfo.nick=nick;							
			//broadcast rename	
			this.clientMgr.sendBroadcast(username+"~"+old_nick+" rename "+old_nick+" "+nick,dt);
			//notify admins			
			this.broadcastAdmin(username+"~"+old_nick+" rename "+nick);
		}		
		if(avatar!=null)		
		{			
			clientinfo.avatar=avatar;			
		}			
		if(male!=null)		
		{			
			clientinfo.male=male;			
		}			
		// The record is saved after both the rename and the profile fields are applied, so one
		// update covers both.
		this.clientMgr.updateClientInfo(clientinfo,username);		
		roomid=clientinfo.room;			
		if(roomid!=null)		
		{			
			if(bln)			
			{					
				this.RoomList.noticeRoom(roomid,username+"~"+nick+" rename "+old_nick+" "+nick,dt, clientinfo);		
			}else{			
				this.RoomList.noticeRoom(roomid,username+"~"+nick+" updateinfo",dt, clientinfo);				
			}		
		}			
		// Only non-guest accounts in file mode are written back to UserManager; gateway accounts
		// keep their changes for this session only.
		if(!isGuest&&this.config.database.equals("file"))		
		{			
			this.userHolder.updateUserInfo(username, nick, avatar, male, userinfo);			
		}			
		return true;		
	}

	////////////////// room service
	public int addRoom(Map roomdata)	
	{	
		boolean bln=this.isAdmin();		
		if(!bln)		
		{			
			return -1;			
		}		
		if(roomdata==null)	
		{		
			return -1;		
		}			
		String title=roomdata.get("title").toString();	
		String pas=Objects.toString(roomdata.get("pass"),null);			
		String tip=roomdata.get("tip").toString();		
		String welcome=roomdata.get("welcome").toString();			
		String owner=roomdata.get("owner").toString();		
		// maxnum must be a decimal integer string; anything else throws NumberFormatException to
		// the caller.
		int maxnum=new Integer(roomdata.get("maxnum").toString()).intValue();			
		String memberOnly=Objects.toString(roomdata.get("memberOnly"),null);			
		int r=-1;		
		//check if admin		
		bln=this.isAdmin();			
		if(!bln)		
		{			
			return -1;			
		}		
		if(pas==null)	
			pas="";			
		if(memberOnly==null)	
			memberOnly="off";			
		r=this.config.addRoom(title,tip,welcome,maxnum,owner,pas,memberOnly);			
		bln=false;			
		// config.addRoom signals success with an id above zero. bln is reused here to tell
		// clientMgr whether the room has a password.
		if(r>0)			
		{			
			bln=true;			
			if(pas.equals("")||pas==null)
				bln=false;			
			this.clientMgr.newRoom(title,tip,maxnum,owner,bln,memberOnly,r);		
			return r;
		}		
		return -1;	
	}
	//删除房间
	public boolean removeRoom(String roomid)
	{
		boolean bln=this.isAdmin();		
		if(!bln)		
		{			
			return false;			
		}			
		if(roomid==null)		
		{			
			return false;			
		}		
		bln=this.config.removeRoom(roomid);		
		if(bln)		
		{			
			this.clientMgr.deleteRoom(roomid);			
			return true;			
		}		
		return false;	
	}

	/**
	 * Allowed for admins, or for the room's owner when config.AllowOwnerModifyRoom is on. The map
	 * needs rid, title, pass, tip, welcome, maxnum and memberOnly, while a missing owner keeps the
	 * current one. Returns whether config saved the change.
	 */
	public boolean updateRoom(Map roomdata)	
	{	
		if(roomdata==null)	
		{		
			return false;		
		}			
		if(!roomdata.containsKey("rid"))	
		{		
			return false;		
		}			
		boolean bln_admin=false;		
		boolean bln=false;		
		IClient conn_client=null;		
		IConnection conn=Red5.getConnectionLocal();		
		conn_client=conn.getClient();		
		String username=conn_client.getAttribute("username").toString();		
		String rid=roomdata.get("rid").toString();		
		// rid is the bare room id that findRoom expects, such as "7", and not a "#"-prefixed name.
		Room room=this.config.findRoom(rid);		
		Boolean bln_owner=room.isOwner(username);			
		bln_admin=this.isAdmin();	
		
		
		if(bln_admin||(bln_owner&&this.config.AllowOwnerModifyRoom)) 	
		{	
			//update	
			String title=roomdata.get("title").toString();		
			String pas=roomdata.get("pass").toString();		
			String tip=roomdata.get("tip").toString();			
			String welcome=roomdata.get("welcome").toString();		
			String owner=null;		
			if(roomdata.containsKey("owner"))			
			{				
				owner=roomdata.get("owner").toString();			
			} else 			
			{				
				owner=room.getOwner();			
			}			
			int maxnum=new Integer(roomdata.get("maxnum").toString()).intValue();		
			String memberOnly=roomdata.get("memberOnly").toString();			
			bln=this.config.updateRoom(rid,title,welcome,tip,maxnum,owner,pas,memberOnly);			
			if(bln) 			
			{				
				boolean hasPass=true;				
				if(pas.equals("")||pas==null)
					hasPass=false;			
				//refresh clientmgr all room	
				this.clientMgr.updateRoom(rid,title,tip,maxnum,owner,hasPass,memberOnly);			
			}		
		}	
		return bln;	
	}
	
	// clear all draw paper
	public boolean clearWhitePaper()
	{
		boolean bln=this.isAdmin();		
		if(!bln)		
		{			
			return false;			
		}		
		this.drawMgr.clearPaper();		
		return true;	
	}
	
	// update server config
	public boolean updateConfig(Map config)	
	{	
		// if not admin return false		
		boolean bln=this.isAdmin();		
		if(!bln)		
		{			
			return false;			
		}			
		
		IConnection conn=null;		
		IClient client=null;		
		conn=Red5.getConnectionLocal();		
		client=conn.getClient();		
		
		String username=client.getAttribute("username").toString();			
		User clientinfo=this.clientMgr.getUserInfo(username);		
		String nickname=clientinfo.nick;		
		String dt=DateUtil.getTimeStamp(this.config.timeZone);			
		//deal paperinterval timezone		
		if(config.get("paperInterval")!=null)
		{	
			// paperInterval is applied to drawMgr at once, before and regardless of whether
			// config.updateConfig succeeds.
			int interval=new Integer(config.get("paperInterval").toString()).intValue();
			this.drawMgr.setTime(interval);	
		}	
		//timezone 
		if(config.get("timeZone")!=null)
		{			
			String timezone=config.get("timeZone").toString();			
			// The timezone notice is broadcast before the update is saved, and it carries the
			// timestamp from the old zone.
			this.clientMgr.sendBroadcast(username+"~"+nickname+" timezone "+timezone,dt);
		}			
		bln=this.config.updateConfig(config);			
		if(bln)		
		{			
			//update server config			
			if(config.containsKey("AllowPrivate"))			
			{				
				// Each flag notice reads this.config after the update, so it reports the value the
				// server now holds; a notice is sent only when the map contains that key.
				if(this.config.AllowPrivate)				
				{					
					this.clientMgr.sendBroadcast(username+"~"+nickname+" private on",dt);
				}
				else
				{					
					this.clientMgr.sendBroadcast(username+"~"+nickname+" private off",dt);
				}	
			}			
			//if allow paper			
			if(config.containsKey("AllowPaper"))			
			{				
				if(this.config.AllowPaper)				
				{					
					this.clientMgr.sendBroadcast(username+"~"+nickname+" whitePaper on",dt);
				} 
				else 				
				{					
					this.clientMgr.sendBroadcast(username+"~"+nickname+" whitePaper off",dt);
				}			
			}			
			//allowRename			
			if(config.containsKey("AllowRename"))			
			{				
				if(this.config.AllowRename)				
				{					
					this.clientMgr.sendBroadcast(username+"~"+nickname+" allowRename on",dt);
				}
				else 				
				{					
					this.clientMgr.sendBroadcast(username+"~"+nickname+" allowRename off",dt);
				}			
			}		
		}	
		return bln;	
	}
	
		
	// send broadcast msg，message ,target 发送消息 ， 到 哪里去？ 
	public boolean sendBroadcast(String message,String target)
	{
		//分类广播
		
		// if not admin level return false
		boolean bln=this.isAdmin();		
		if(!bln)		
		{			
			return false;			
		}			
		IConnection conn=null;		
		IClient client=null;		
		conn=Red5.getConnectionLocal();		
		client=conn.getClient();		
		//get current admin user
		String username=client.getAttribute("username").toString();		
		User clientinfo=this.clientMgr.getUserInfo(username);		
		String nickname=clientinfo.nick;//获得用户nick = String nickname
		String roomid=null;			
		String dt=DateUtil.getTimeStamp(this.config.timeZone);			
		if(target.equals("alluser"))
		{			
			this.clientMgr.sendBroadcast(username+"~"+nickname+" broadcast "+message,dt);
			
			this.config.addNews(message);
		}
		// 全部房间
		else if(target.equals("allroom"))
		{			
			Room room;			
			String roomname;
			for(Iterator it=this.config.AllRooms.entrySet().iterator();it.hasNext();)
			{		
				Map.Entry entry=(Map.Entry)it.next();			
				String roomid2=(String)entry.getKey();			
				room=(Room)this.config.AllRooms.get(roomid2);			
				if(room!=null)			
				{				
					roomname=room.getRoomName();			
					this.RoomList.noticeRoom(roomname, username+"~"+nickname+" broadcast "+message,dt, room);
				}			
			}				
		}
		// single room
		else			
		{			
			String roomid1=this.stripHash(target);			
			// For "#abcd7", the room id passed to findRoom is "7", and the notice goes to "abcd7".
			String roomname=roomid1.substring(4);			
			Room room=this.config.findRoom(roomname);			
			roomid=roomid1;			
			this.RoomList.noticeRoom(roomid, username+"~"+nickname+" broadcast "+message,dt, room);			
		}		
		return true;	
	}
	
	/**
	 * Admin-only; the result is whatever config.removeNews returns for that id.
	 */
	public boolean removeNews(String newid)	
	{	
		boolean bln=this.isAdmin();		
		if(!bln)		
		{			
			return false;			
		}		
		return this.config.removeNews(newid);	
	}
	
	//modify account
	public void modifyAccount(String oldpassword,String newpassword)	
	{	
		IClient client=null;		
		IConnection conn=Red5.getConnectionLocal();			
		client=conn.getClient();		
		String username=client.getAttribute("username").toString();		
		
		if(this.config.database.equals("file"))		
		{			
			Boolean bln=this.userHolder.changePassword(username, oldpassword, newpassword);
			((IServiceCapableConnection)conn).invoke("modifyAccountResult", new Object[]{bln});			
		} 
		else		
		{			
			RemotingClient client2 = new RemotingClient(this.config.gatewayURL);
    		Object result = client2.invokeMethod(this.config.classPath+".modifyPassword",new Object[]{username,oldpassword,newpassword});
            ((IServiceCapableConnection)conn).invoke("modifyAccountResult", new Object[]{result});
		}	
	}
	 
	//updateChatConfig	
	public boolean updateChatConfig(String type,String values)	
	{	
		boolean bln=this.isAdmin();		
		if(!bln)		
		{			
			return false;			
		}			
		type=type.toLowerCase();		
		if(type.equals("banlist"))	
		{		
			return this.config.updateBanList(values);		
		}			
		else if(type.equals("banip"))		
		{			
			return this.config.updateBanIp(values);		
		} 		
		else if(type.equals("filterwords"))			
		{			
			return this.config.updateFilterWords(values);		
		}	
		else
		{		
			return false;		
		}	
	}
	
	/**
	 * Sends msg to every admin connection that can take service calls, with a timestamp taken
	 * fresh for each one.
	 */
	private void broadcastAdmin(String msg)
	{
		Map.Entry entry=null;
		for(Iterator it=this.adminConns.entrySet().iterator();it.hasNext();)
		{	
			entry=(Map.Entry)it.next();	
			String al=(String)entry.getKey();
			IConnection conn=(IConnection)this.adminConns.get(al);
			if(conn instanceof IServiceCapableConnection)
			{
				String dt=DateUtil.getTimeStamp(this.config.timeZone);
				((IServiceCapableConnection)conn).invoke("AdminMessage", new Object[]{msg,dt});
			}
		}
		
	}

	//管理房间  ati=addstar||removestar||kickuser
	public boolean manageRoom(String ati,String roomid,String username)
	{
		// get current room and owner info.
		if(!roomid.substring(0,1).equals("#")||roomid.length()<5)
			return false;
		
		IClient client=null;	
		IConnection conn=Red5.getConnectionLocal();
		client=conn.getClient();
		String admin_username=client.getAttribute("username").toString();
		
		User clientinfo = this.clientMgr.getUserInfo(admin_username);		
		String admin_nick=clientinfo.nick;
		
		String roomname=this.stripHash(roomid);
		// roomname is the room name without "#", and roomn is the bare id after its four-character
		// prefix.
		String roomn=roomname.substring(4);
		Room room=this.config.findRoom(roomn);
		Boolean bln_admin=this.isAdmin();
		Boolean bln_owner=this.config.isRoomOwner(roomn, admin_username);
		if(!bln_admin&&!bln_owner){
			return false;
		}
		// target username info
		IConnection targetconn=(IConnection)this.userConns.get(username);
		if(targetconn==null){
			return false;
		}
		
		User targetinfo=this.clientMgr.getUserInfo(username);
		String target_nick=targetinfo.nick;
		
		ati=ati.toLowerCase();
		String dt;
		boolean bln=false;
		// From here on, roomid holds the room's stored name, which kick uses for clientMgr and the
		// room notice.
		roomid=room.getRoomName();
		dt=DateUtil.getTimeStamp(this.config.timeZone);
		if(ati.equals("kickuser")){
			String targetlevel=targetinfo.level;
			// Admins can never be kicked. Room owners can be kicked only by an admin, and an owner
			// acting alone may kick any other user.
			if(targetlevel.equals("admin")){
				// try to kick admin
				bln=false;
			}
			else if(bln_admin||!this.config.isRoomOwner(roomn, username)){
				this.clientMgr.removeClientFromRoom(username, roomid);
				bln=true;
			}else{
				// try to kick room owner
				bln=false;
			}
			if(bln){
				// add current user to room black list
				room.addBlackList(username);
				// notice in room users
				this.RoomList.noticeRoom(roomid, admin_username+"~"+admin_nick+" kick "+username+"~"+target_nick,dt);
				// admin log info
				this.broadcastAdmin(admin_username+"~"+admin_nick+" kick "+username+"~"+target_nick+" "+room.getTitle());
				// clean up
				try
				{
					// A kicked user's camera stream in this room is stopped as well.
					IBroadcastStream stream=this.getBroadcastStream(this.appScope,"#"+roomname+"_"+username);
					if(stream!=null)
					{
						stream.stop();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		} 
		else if(ati.equals("addstar")){
			// room.addStar decides whether the user may become a star; only on success is the flag
			// set and the room notified.
			bln=room.addStar(username);
			if(bln){
				targetinfo.isStar=true;
				this.clientMgr.updateClientInfo(targetinfo, username);
				// notice in room users
				this.RoomList.noticeRoom(roomname, admin_username+"~"+admin_nick+" addstar "+username+"~"+target_nick,dt, targetinfo);
				this.broadcastAdmin(admin_username+"~"+admin_nick+" addstar "+username+"~"+target_nick+" "+room.getTitle());
			}
		} else if(ati.equals("removestar")){
			
			// The stream is stopped even when the user was not a star. The method returns true
			// only if removeStar returned the user's previous entry.
			String oldstar=room.removeStar(username);
			bln=true;
			try{	
				IBroadcastStream stream=this.getBroadcastStream(appScope,"#"+roomname+"_"+username);				
				if(stream!=null)
				{
					stream.stop();
				}
			} 
			catch(Exception e){}			
			if(oldstar!=null){				
				targetinfo.isStar=false;		
				targetinfo.isBroading=false;			
				this.clientMgr.updateClientInfo(targetinfo, username);				
				// notice in room users			
				this.RoomList.noticeRoom(roomname, admin_username+"~"+admin_nick+" removestar "+username+"~"+target_nick,dt, targetinfo);			
				this.broadcastAdmin(admin_username+"~"+admin_nick+" removestar "+username+"~"+target_nick+" "+room.getTitle());			
			} else { 
				bln=false;			
			}
		}
		return bln;
	}
	
	/**
	 * Client-callable, but it does nothing.
	 */
	public void setMediaStatus(String status,String streamname)
	{
	}
	
	public void streamPlaylistItemPlay(IPlaylistSubscriberStream arg0,	IPlayItem arg1, boolean arg2) {
	}

	public void streamPlaylistItemStop(IPlaylistSubscriberStream arg0,	IPlayItem arg1) {
	}

	public void streamPlaylistVODItemPause(IPlaylistSubscriberStream arg0,	IPlayItem arg1, int arg2) {
	}

	public void streamPlaylistVODItemResume(IPlaylistSubscriberStream arg0,	IPlayItem arg1, int arg2) {
	}

	public void streamPlaylistVODItemSeek(IPlaylistSubscriberStream arg0,	IPlayItem arg1, int arg2) {
	}

	/**
	 * Publishing is handled in streamBroadcastStart, so this callback stays empty.
	 */
	public void streamPublishStart(IBroadcastStream arg0) {

	}

	/**
	 * Stream names look like "#abcd7_u1": the room part is before "_" and the username is after
	 * it. A name without "_" fails on pname[1], and any exception here is swallowed.
	 */
	public void streamBroadcastClose(IBroadcastStream broadcaststream) {
		String publishedName=broadcaststream.getPublishedName();
		String pname[]=publishedName.split("_");
		try
		{
			String r=pname[0];
			String u=pname[1];
			String roomid;
			if(!r.substring(0,1).equals("#"))
			{
				return;
			}
			// The publisher is found by the name in the stream, not by the thread-local
			// connection.
			IConnection conn=(IConnection)this.userConns.get(u);
			IClient client=conn.getClient();
			String username=client.getAttribute("username").toString();	
			User clientinfo=this.clientMgr.getUserInfo(username);
			String nick=clientinfo.nick;
			roomid=this.stripHash(r);
			String roomn=roomid.substring(4);
			Room room=this.config.findRoom(roomn);
			clientinfo.isBroading=false;
			this.clientMgr.updateClientInfo(clientinfo, username);
			String dt=DateUtil.getTimeStamp(this.config.timeZone);
			// notice in room users
			this.RoomList.noticeRoom(roomid, username+"~"+nick+" stopMedia ",dt);
			this.broadcastAdmin(username+"~"+nick+" stopMedia "+room.getTitle());
		}
		catch(Exception e){}
	}

	public void streamBroadcastStart(IBroadcastStream broadcaststream) {
		String publishedName=broadcaststream.getPublishedName();
		// Names without "_" are not room camera streams and are ignored.
		if(publishedName.indexOf("_")==-1){
			//out of index
			return;
		}
		String pname[]=publishedName.split("_");
		try
		{
			String r=pname[0];
			String u=pname[1];
			String roomid;
			if(!r.substring(0,1).equals("#"))
			{
				return;
			}
			IConnection conn=Red5.getConnectionLocal();
			IClient client=conn.getClient();
			String username=client.getAttribute("username").toString();	
			User clientinfo=this.clientMgr.getUserInfo(username);
			
			// Only the user named in the stream may publish it. The user must also be a star and
			// not already broadcasting, so a second publish of the same name is ignored.
			if(!username.equals(u))
			{
				return;
			}
			if(!clientinfo.isStar||clientinfo.isBroading)
			{
				return;
			}
			// The connection registered for that username is used from here on; since the name
			// matched above, it names the same user.
			conn=(IConnection)this.userConns.get(u);
			client=conn.getClient();
			username=client.getAttribute("username").toString();	
			clientinfo=this.clientMgr.getUserInfo(username);
			String nick=clientinfo.nick;
			roomid=this.stripHash(r);
			String roomn=roomid.substring(4);
			Room room=this.config.findRoom(roomn);
			// isBroading is set here and cleared in streamBroadcastClose and on removestar, so
			// each star has at most one active broadcast.
			clientinfo.isBroading=true;
			this.clientMgr.updateClientInfo(clientinfo, username);
			String dt=DateUtil.getTimeStamp(this.config.timeZone);
			// notice in room users
			this.RoomList.noticeRoom(roomid, username+"~"+nick+" startMedia",dt);
			this.broadcastAdmin(username+"~"+nick+" startMedia "+room.getTitle());
		}
		catch(Exception e){}
	}

	public void streamSubscriberClose(ISubscriberStream arg0) {
	}

	public void streamSubscriberStart(ISubscriberStream arg0) {
	}
}
