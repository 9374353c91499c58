/*
 * Loads, keeps and saves the chat server's settings, rooms and message logs, all under a data
 * directory. A caller sets dataDir and then calls init, which creates the directory tree and a
 * default admin account, then either writes a default config.xml or reads the existing one, and
 * loads rooms from the room list file. Settings live in public flags and three private arrays that
 * isBanned, filterMsg and getServerInfo read. saveConfig or the targeted update methods write them
 * back. Rooms are held in AllRooms and mirrored in one XML file per room plus a '|'-joined list
 * file. Chat lines go to per-day XML logs, or to a remote gateway when database is not "file".
 */
package org.renraren.sothink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renraren.server.net.remoting.RemotingClient;
import org.renraren.sothink.utils.DateUtil;
import org.renraren.sothink.utils.Md5;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Config {
	protected static Log log = LogFactory.getLog(Config.class.getName());
	/**
	 * Root of all stored data. It is joined to sub-paths by plain string concatenation, so it must
	 * end with a separator, e.g. "data/" gives "data/rooms/". It must be set before init is
	 * called.
	 */
	public String dataDir;
	private String roomsDir;
	private String roomListFileName = "roomlist.txt";
	private String usersDir;
	private String configFile;
	private String messagesDir;
	/**
	 * Name fragments, exact IPs and words to mask, split on commas from config.xml by parseURI or
	 * by the update methods. They stay null until one of those runs.
	 */
	private String[] banList = null;
	private String[] banIPs = null;
	private String[] filterWords = null;
	/**
	 * In-memory copy of the room list file: room file names joined with '|', e.g. "1.xml|2.xml".
	 * addRoom and removeRoom rewrite the whole file from it.
	 */
	private String roomListContent;
    /**
     * Announcement strings that getServerInfo sends to clients. They are kept only in memory and
     * never written to config.xml.
     */
    private ArrayList news = new ArrayList();
    public boolean AllowPrivate = true;
    public boolean AllowPaper = true;
    public boolean AllowRegister = true;
    public boolean AllowGuestLogin = true;
    public boolean AllowOwnerKick = true;
    public boolean AllowOwnerModifyRoom = true;
    public boolean SavePublicMsg = true;
    public boolean SavePrivateMsg = true;
    public boolean AllowRename = true;
    /**
     * "file" means logs are written locally. Any other value, compared case-insensitively, sends
     * them to gatewayURL through a remote call on classPath.
     */
    public String database = "file";
    public String gatewayURL = "";
    public String classPath = "";
    /**
     * Rooms keyed by their ID string, e.g. "1". The room's file name is stored separately in the
     * Room and may differ from its ID.
     */
    public Map AllRooms = new HashMap(); 
    /**
     * Scratch slot that getRooms and addRoom fill while building a room. Each sets it back to null
     * once the room is in AllRooms.
     */
    private Room currentRoom;
    public String timeZone = "GMT+00:00";
	/**
	 * Next room ID to hand out. getRooms numbers loaded rooms from it in list order, and addRoom
	 * moves it past any existing "<n>.xml" file.
	 */
	private int nextRoomId = 1;
	
	public Config(){
			
	}
	
	/**
	 * Paths are derived here rather than in the constructor because dataDir is only known once the
	 * caller has assigned it. Each call also runs initDataFiles again, which appends the two
	 * default news items again.
	 */
	public void init(){
    	roomsDir = dataDir + "rooms/";
    	usersDir = dataDir + "users/";
    	configFile = dataDir + "config.xml";
        messagesDir = dataDir + "messages/";
    	initDataFiles();
    }
	
	/**
	 * Builds the settings map sent to a client. Only the exact type "admin" adds the moderation,
	 * storage and gateway keys and asks rooms for their admin view. Any other type gets the public
	 * subset.
	 */
	public Map getServerInfo(String type){
		Map retobj = new HashMap();
		ArrayList rooms = null;
		Map room = null;

		retobj.put("AllowPrivate", AllowPrivate);
		retobj.put("AllowPaper", AllowPaper);
		retobj.put("AllowRegister", AllowRegister);
		retobj.put("news", news);
		retobj.put("timeZone", timeZone);
		retobj.put("AllowOwnerModifyRoom", AllowOwnerModifyRoom);
		if ( type.equals("admin") ) {
			rooms = getAllRoom(true);
			retobj.put("AllowGuestLogin", AllowGuestLogin);
			retobj.put("AllowOwnerKick", AllowOwnerKick);
			retobj.put("SavePublicMsg", SavePublicMsg);
			retobj.put("SavePrivateMsg", SavePrivateMsg);
			retobj.put("AllowRename", AllowRename);
			retobj.put("banList", banList);
			retobj.put("banIP", banIPs);
			retobj.put("filterWords", filterWords);
			retobj.put("database", database);
			retobj.put("gatewayURL", gatewayURL);
			retobj.put("classPath", classPath);
		}else{
			rooms = getAllRoom(false);
		}
		retobj.put("rooms", rooms);
		return retobj;
	}
	
	/**
	 * Runs in a fixed order: news seed, directories, admin account files, config, room list. The
	 * config must be loaded before rooms so later code sees the stored flags. Apart from that,
	 * existing files are never overwritten.
	 */
	private boolean initDataFiles(){
		news.add("Welcome to Sothink Flash Chat! Our office hours: 9:00 a.m. (GMT +8:00) ~ 5:30 p.m.");
		news.add("If you have any question, feel free to talk privately with our Support members; we will try our best to serve for you.");
		
		// File.mkdir creates only the last path level, so the parent of dataDir must already
		// exist. The data directory is created first because the subdirectories below sit inside
		// it.
		File fi = new File(dataDir);
		//建立data目录
		if(!fi.exists()){
			fi.mkdir();
		}
		//建立rooms目录
		fi = new File(roomsDir);
		if(!fi.exists()){
			fi.mkdir();
		}
		//建立users目录
		fi = new File(usersDir);
		if(!fi.exists()){
			fi.mkdir();
		}
		//建立userInfos目录
		fi = new File(dataDir+"userInfos/");
		if(!fi.exists()){
			fi.mkdir();
		}
        fi = new File(messagesDir);
        if(!fi.exists()) fi.mkdir();
		//建立默认帐号admin
		//dat文件的格式: 用户组ID | md5密码
		fi = new File(usersDir,"admin.dat");
		if(!fi.exists()){
			try{
				fi.createNewFile();
				FileWriter fw = new FileWriter(usersDir+"admin.dat");
				String initPW = "admin";
				initPW = initPW + initPW.substring(2);
				Md5 md5 = new Md5();
				fw.write("3|"+md5.getMD5ofStr(initPW));
				fw.close();
			}catch(IOException e){

			}
		}
		// Builds the admin profile document shown in the comment below and writes it only when
		// absent. Any XML or I/O error is swallowed.
		fi = new File(dataDir+"userInfos/","admin.xml");
		if(!fi.exists()){
			//.xml的格式: <user><profile icon="e1" male="" nick="admin"/><fancy b="0" i="0" u="0" color="0"/></user>
			try {  
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			    DocumentBuilder db = dbf.newDocumentBuilder();  
			    Document doc = db.newDocument();  		    
			    Element user = doc.createElement("user");  
			    doc.appendChild(user); 				
				Element profile = doc.createElement("profile");  				
		        profile.setAttribute("icon", "e1");  
		        profile.setAttribute("male", "");  
		        profile.setAttribute("nick", "admin");  	
				user.appendChild(profile);
				
				Element fancy = doc.createElement("fancy");  
		        fancy.setAttribute("b", "0");  
		        fancy.setAttribute("i", "0");  
		        fancy.setAttribute("u", "0");  
		        fancy.setAttribute("color", "0");  				
				user.appendChild(fancy);
				saveDocument(doc,dataDir+"userInfos/"+"admin.xml");
	           }catch (Exception e) {    
		       }				
		}
		
		// A missing config.xml is created from the current field defaults. An existing one
		// overrides those defaults through parseURI.
		fi = new File(configFile);
		if(!fi.exists()){
			saveConfig();
		}
		else{
			parseURI(configFile);
		}
		
		// A missing room list becomes an empty file, so AllRooms starts empty and roomListContent
		// stays null until addRoom sets it.
		fi = new File(roomsDir+roomListFileName);
		if(!fi.exists()){
			try{
			fi.createNewFile();
			}catch(Exception e){
				
			}
		}else{
			this.getRooms();
		}
		
		return true;
	}
	
	/**
	 * Writes every setting from the in-memory fields into a fresh config.xml, replacing the whole
	 * file. The three list fields are written as comma-joined CDATA, which parseURI splits back
	 * apart. All errors are swallowed.
	 */
	private void saveConfig(){
		try {  
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    DocumentBuilder db = dbf.newDocumentBuilder();  
		    Document doc = db.newDocument();  		    
		    Element setting = doc.createElement("setting");  
		    doc.appendChild(setting); 
		    
			Element banListE = doc.createElement("banList");  
			// A null banList or filterWords writes a fixed default entry instead of an empty
			// section, so a freshly created config already holds one name fragment and one filter
			// word.
			banListE.appendChild(doc.createCDATASection(banList == null ? "fuck" : String.join(",", banList)));
			setting.appendChild(banListE);
			
			Element banIPE = doc.createElement("banIP");  
			banIPE.appendChild(doc.createCDATASection(banIPs == null ? "" : String.join(",", banIPs)));
			setting.appendChild(banIPE);
			
			Element filterWordsE = doc.createElement("filterWords");  
			filterWordsE.appendChild(doc.createCDATASection(filterWords == null ? "fuck" : String.join(",", filterWords)));
			setting.appendChild(filterWordsE);

	        Element AllowPrivateE = doc.createElement("AllowPrivate");  
	        AllowPrivateE.appendChild(doc.createTextNode(String.valueOf(AllowPrivate)));
	        setting.appendChild(AllowPrivateE);

	        Element AllowPaperE = doc.createElement("AllowPaper");  
	        AllowPaperE.appendChild(doc.createTextNode(String.valueOf(AllowPaper)));
	        setting.appendChild(AllowPaperE);

	        Element AllowRegisterE = doc.createElement("AllowRegister");  
	        AllowRegisterE.appendChild(doc.createTextNode(String.valueOf(AllowRegister)));
	        setting.appendChild(AllowRegisterE);

	        Element AllowGuestLoginE = doc.createElement("AllowGuestLogin");  
	        AllowGuestLoginE.appendChild(doc.createTextNode(String.valueOf(AllowGuestLogin)));
	        setting.appendChild(AllowGuestLoginE);

	        Element AllowOwnerKickE = doc.createElement("AllowOwnerKick");  
	        AllowOwnerKickE.appendChild(doc.createTextNode(String.valueOf(AllowOwnerKick)));
	        setting.appendChild(AllowOwnerKickE);
	        
	        Element AllowOwnerModifyRoomE = doc.createElement("AllowOwnerModifyRoom");  
	        AllowOwnerModifyRoomE.appendChild(doc.createTextNode(String.valueOf(AllowOwnerModifyRoom)));
	        setting.appendChild(AllowOwnerModifyRoomE);

	        Element SavePublicMsgE = doc.createElement("SavePublicMsg");  
	        SavePublicMsgE.appendChild(doc.createTextNode(String.valueOf(SavePublicMsg)));
	        setting.appendChild(SavePublicMsgE);

	        Element SavePrivateMsgE = doc.createElement("SavePrivateMsg");  
	        SavePrivateMsgE.appendChild(doc.createTextNode(String.valueOf(SavePrivateMsg)));
	        setting.appendChild(SavePrivateMsgE);
	        
	        Element AllowRenameE = doc.createElement("AllowRename");  
	        AllowRenameE.appendChild(doc.createTextNode(String.valueOf(AllowRename)));
	        setting.appendChild(AllowRenameE);
	        
	        Element timeZoneE = doc.createElement("timeZone");  
	        // A null timeZone leaves the element empty, and parseURI then skips it, so the field
	        // keeps its default on the next load.
	        if ( this.timeZone!=null ) timeZoneE.appendChild(doc.createCDATASection(this.timeZone));
	        setting.appendChild(timeZoneE);

	        Element databaseE = doc.createElement("database");  
	        databaseE.appendChild(doc.createTextNode(this.database));
	        setting.appendChild(databaseE);
	        
	        Element gatewayURLE = doc.createElement("gatewayURL");  
	        gatewayURLE.appendChild(doc.createTextNode(this.gatewayURL));
	        setting.appendChild(gatewayURLE);
	        
	        Element classPathE = doc.createElement("classPath");  
	        classPathE.appendChild(doc.createTextNode(this.classPath));
	        setting.appendChild(classPathE);
	        
	        saveDocument(doc,configFile);
		} catch (Exception e) {    
		}
		
	}
	
	public boolean isBanned(String userName,String userIP){
		if(banList != null && banList.length > 0){
			int i = 0,ll = banList.length;
			while(i++ < ll){
				// Empty entries are skipped. Without this check, splitting an empty list gives
				// [""], and every name contains "", so every user would be banned.
				if(banList[i-1].length() > 0 && userName.indexOf(banList[i-1]) != -1){
					return true;
				}
			}
		}
		// A null IP skips IP checks entirely, so only the name list applies.
		if(banIPs != null && banIPs.length > 0 && userIP != null){
			int i = 0,ll = banIPs.length;
			while(i++ < ll){
				if(userIP.equals(banIPs[i-1])){
					return true;
				}
			}	
			return false;
		}
		return false;
	}
	
	/**
	 * Replaces each filter word, matched literally and case-sensitively, with as many asterisks as
	 * it has characters, applying the words in list order. Example: with filter word "bad", the
	 * message "so bad" becomes "so ***". An empty entry builds an empty mask and leaves the
	 * message unchanged.
	 */
	public String filterMsg(String msg){
		if( filterWords == null || filterWords.length < 1 || msg==null ){
			return msg;
		}
		int i = 0,ll = filterWords.length;
		while(i++ < ll){
			String word = filterWords[i-1];
			int nn = word.length();
			String nstr = "";
			int ii = 0;
			while(ii++ < nn) nstr = nstr + "*";
			// Pattern.quote makes regex characters in a word such as "a.b" match only themselves.
			Pattern p = Pattern.compile(Pattern.quote(word)); 
			Matcher m = p.matcher(msg); 
			msg = m.replaceAll(nstr);
		}
		return msg;
	}
	
	/**
	 * Adds to the in-memory list only. Null and "" are rejected with false.
	 */
	public boolean addNews(String news){
		if ( news == null || news.equals("") ) return false;
		this.news.add(news);
		return true;
	}
	
	/**
	 * Removes just the first item equal to the given text and reports whether one was found. The
	 * break avoids index shifts after removal.
	 */
	public boolean removeNews(String news){
		int i = this.news.size();
		int ii = 0;
		boolean flag = false;
		while(ii < i){
			if( ((String)this.news.get(ii)).equals(news) ){
				this.news.remove(ii);
				flag = true;
				break;
			}
			ii++;
		}
		return flag;
	}
	
	/**
	 * Removes by position and returns false for an index outside 0 to size-1.
	 */
	public boolean removeNews(int index){
		int i = this.news.size();
		if ( index < 0 || index >= i ) return false;
		this.news.remove(index);
		return true;
	}
	
	/**
	 * Re-reads config.xml, replaces the banList text with the raw list, and saves the file. The
	 * in-memory array changes only if no exception occurred first, so a missing banList element,
	 * which makes element null, leaves everything unchanged and returns false.
	 */
	public boolean updateBanList(String list){
		boolean flag = false;
		try {  
			File fi = new File(configFile); 
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    DocumentBuilder db = dbf.newDocumentBuilder();  		    
		    Document doc = db.parse(fi);  
		    // split(",") keeps spaces, so "a, b" stores " b" with its leading space. An empty
		    // string yields [""].
		    String[] bl = list.split(",");
			NodeList banListE = doc.getElementsByTagName("banList"); 
			Element element = (Element) banListE.item(0);
			// An empty element gets a new CDATA child. Otherwise the existing first child's text
			// is overwritten in place.
			Node node = element.getFirstChild();
			if(node == null){
				node = element;
				node.appendChild(doc.createCDATASection(list));
			}else{
				node.setNodeValue(list);
			}
			saveDocument(doc,configFile);
		    flag = true;
		    banList = bl;
		} catch (Exception e) {    
			flag = false;
		}		
		return flag;
	}

	/**
	 * Same read, replace and save steps as updateBanList, applied to the banIP element and banIPs.
	 */
	public boolean updateBanIp(String list){
		boolean flag = false;
		try {  
			File fi = new File(configFile); 
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    DocumentBuilder db = dbf.newDocumentBuilder();  		    
		    Document doc = db.parse(fi);  
		    String[] bl = list.split(",");
			NodeList banIPE = doc.getElementsByTagName("banIP"); 
			Element element = (Element) banIPE.item(0);
			Node node = element.getFirstChild();
			if(node == null){
				node = element;
				node.appendChild(doc.createCDATASection(list));
			}else{
				node.setNodeValue(list);
			}
			saveDocument(doc,configFile);
		    flag = true;
		    banIPs = bl;
		} catch (Exception e) {    
			flag = false;
		}		
		return flag;
	}

	/**
	 * Same read, replace and save steps as updateBanList, applied to the filterWords element and
	 * filterWords.
	 */
	public boolean updateFilterWords(String list){
		boolean flag = false;
		try {  
			File fi = new File(configFile); 
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    DocumentBuilder db = dbf.newDocumentBuilder();  		    
		    Document doc = db.parse(fi);  
		    String[] bl = list.split(",");
			NodeList filterWordsE = doc.getElementsByTagName("filterWords"); 
			Element element = (Element) filterWordsE.item(0);
			Node node = element.getFirstChild();
			if(node == null){
				node = element;
				node.appendChild(doc.createCDATASection(list));
			}else{
				node.setNodeValue(list);
			}
			saveDocument(doc,configFile);
		    flag = true;
		    filterWords = bl;
		} catch (Exception e) {    
			flag = false;
		}		
		return flag;
	}

	/**
	 * Applies only the keys present, then rewrites config.xml in full through saveConfig. Boolean
	 * flags are set true only by the exact string "true", so "TRUE" or "1" turn the flag off.
	 */
	public boolean updateConfig(Map para){
		if ( para == null ) return false;
		if ( para.containsKey("AllowGuestLogin") ) AllowGuestLogin = para.get("AllowGuestLogin").toString().equals("true") ? true : false;
		if ( para.containsKey("AllowOwnerKick") ) AllowOwnerKick = para.get("AllowOwnerKick").toString().equals("true") ? true : false;
		if ( para.containsKey("AllowOwnerModifyRoom") ) AllowOwnerModifyRoom = para.get("AllowOwnerModifyRoom").toString().equals("true") ? true : false;
		if ( para.containsKey("AllowPrivate") ) AllowPrivate = para.get("AllowPrivate").toString().equals("true") ? true : false;
		if ( para.containsKey("AllowRegister") ) AllowRegister = para.get("AllowRegister").toString().equals("true") ? true : false;
		if ( para.containsKey("AllowPaper") ) AllowPaper = para.get("AllowPaper").toString().equals("true") ? true : false;
		if ( para.containsKey("SavePrivateMsg") ) SavePrivateMsg = para.get("SavePrivateMsg").toString().equals("true") ? true : false;
		if ( para.containsKey("SavePublicMsg") ) SavePublicMsg = para.get("SavePublicMsg").toString().equals("true") ? true : false;
		if ( para.containsKey("AllowRename") ) AllowRename = para.get("AllowRename").toString().equals("true") ? true : false;
		if ( para.containsKey("timeZone") ) timeZone = para.get("timeZone").toString();
		if ( para.containsKey("database") ){
			database = para.get("database").toString();
			// Setting a storage backend other than "file" forces AllowRename off. This happens
			// after the AllowRename key is applied, so it overrides a "true" sent in the same
			// call.
			if( !database.equals("file") ) AllowRename = false;
		}
		// The caller's keys remoteURL and remoteCLASSPATH map onto the fields gatewayURL and
		// classPath.
		if ( para.containsKey("remoteURL") ) gatewayURL = para.get("remoteURL").toString();
		if ( para.containsKey("remoteCLASSPATH") ) classPath = para.get("remoteCLASSPATH").toString();
		saveConfig();
		return true;
	}
	
	/**
	 * Resolves both paths canonically, which removes "." and ".." parts and symbolic links, then
	 * checks containment. Example: with base "/d/messages", the target "/d/messages/../x" resolves
	 * to "/d/x" and is rejected.
	 */
	private static boolean isWithinDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops a sibling such as "/d/messages2" from passing as a child
		// of "/d/messages".
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Serialises the DOM as indented UTF-8 and overwrites the target file. Any failure returns
	 * false instead of throwing.
	 */
	private static boolean saveDocument(Document doc, String filename) {   
		   try {   
		     TransformerFactory tf = TransformerFactory.newInstance();   
		     Transformer transformer = tf.newTransformer();   
		     transformer.setOutputProperty("encoding", "utf-8");   
		     transformer.setOutputProperty("indent", "yes");   
		     FileOutputStream file = new FileOutputStream(filename);   
		     transformer.transform(new DOMSource(doc), new StreamResult(file));   
		     file.close();   
		   } catch (Exception e) {   
		     return false;   
		   } 
		   return true;
	}	
	
	/**
	 * Rebuilds AllRooms from the room list. Each '|'-separated file name is parsed and given the
	 * next sequential ID. A room's ID therefore follows its position in the list, not the number
	 * in its file name: with list "3.xml|7.xml", the rooms get IDs "1" and "2".
	 */
	public void getRooms(){

		    try{
		    	String line;
		        FileReader in=new FileReader(roomsDir+roomListFileName);
		        BufferedReader bis=new BufferedReader(in);
		        String buffer_str = "";
		        
		        while((line=bis.readLine())!=null)
		        {
		        	// Lines are joined without a separator, so names split across lines fuse
		        	// together. Only '|' divides entries.
		        	buffer_str += line;
		        }
		        bis.close();

				// Content of one character or less is treated as an empty list, and
				// roomListContent is left untouched.
				if (buffer_str.length() > 1){
					roomListContent = buffer_str;
					String roomFile;
					Document  doc;
					File fi;
				    DocumentBuilderFactory dbf;
					String xmlString = buffer_str;	
					// Empty segments, such as those from "a.xml||b.xml" or a trailing '|', are
					// skipped by the check below.
					String[] rooms = xmlString.split("\\|");
					for (int i=0; i<rooms.length; i++ ){
						if(rooms[i].equals("") || rooms[i]==null){
							continue;
						}
						try {    
							roomFile = rooms[i];
						    String uri = roomsDir+roomFile;
						     
						    fi = new File(uri); 
						    dbf = DocumentBuilderFactory.newInstance();  
						    DocumentBuilder db = dbf.newDocumentBuilder();  
						    doc = db.parse(fi);  
							// Title and tip are read without checking for a child node. A room
							// file with an empty title or tip element throws, and the catch below
							// skips only that room.
							currentRoom = new Room();
							NodeList nl;
							String tempStrVal;
							nl = doc.getElementsByTagName("title"); 
							if ( nl.getLength() > 0 ){
								tempStrVal = nl.item(0).getFirstChild().getNodeValue();
								currentRoom.setTitle(tempStrVal);
							}
							nl = doc.getElementsByTagName("tip"); 
							if ( nl.getLength() > 0 ){
								tempStrVal = nl.item(0).getFirstChild().getNodeValue();
								currentRoom.setTip(tempStrVal);
							}
							nl = doc.getElementsByTagName("welcome"); 
							if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
								tempStrVal = nl.item(0).getFirstChild().getNodeValue();
								currentRoom.setWelcome(tempStrVal);
							}
							nl = doc.getElementsByTagName("max"); 
							if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
								tempStrVal = nl.item(0).getFirstChild().getNodeValue();
								// A non-numeric max throws NumberFormatException, which also skips
								// the room.
								currentRoom.setMax(new Integer(tempStrVal));
							}
							nl = doc.getElementsByTagName("owner"); 
							if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
								tempStrVal = nl.item(0).getFirstChild().getNodeValue();
								currentRoom.setOwner(tempStrVal);
							}
							nl = doc.getElementsByTagName("password"); 
							if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
								tempStrVal = nl.item(0).getFirstChild().getNodeValue();
								currentRoom.setPass(tempStrVal);
							}
							nl = doc.getElementsByTagName("member-only"); 
							if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
								tempStrVal = nl.item(0).getFirstChild().getNodeValue();
								currentRoom.setMemberOnly(tempStrVal);
							}
							// The ID is assigned only after every field parsed, so a skipped room
							// does not use up an ID.
							currentRoom.setRoomID(Integer.toString(nextRoomId));
							currentRoom.setFile(roomFile);
							AllRooms.put(Integer.toString(nextRoomId), currentRoom);
							currentRoom = null;
							nextRoomId++;
			      } catch (Exception e) {    
			         e.printStackTrace();   
			      }
						
					}	
				}
		    	return ;
		    }catch (Exception e) {
		    	return ;
		    }
	    
		
	}

	/**
	 * Creates a room file and registers the room, returning its new numeric ID or -1. Title, tip
	 * and owner must be non-empty. A null argument throws before the try and is not turned into
	 * -1.
	 */
	public int addRoom( String title, String tip, String welcome, int max, String owner, String pass, String memberOnly ){
		if(title.equals("") || tip.equals("") || owner.equals("")){
			return -1;
		}
		// Out-of-range capacities become 100. Example: 0 and 250 both give 100, while 50 stays 50.
		if( max < 1 || max > 100 ) max = 100;
		currentRoom = new Room();
		currentRoom.setTitle(title);
		currentRoom.setTip(tip);
		currentRoom.setOwner(owner);
		currentRoom.setMax(max);
		currentRoom.setPass(pass);
		currentRoom.setMemberOnly(memberOnly);
		currentRoom.setWelcome(welcome);
		File fi;
		// Moves nextRoomId past existing "<n>.xml" files so a new room never overwrites one.
		// Example: with 1.xml and 2.xml present and nextRoomId 1, it stops at 3.
		while(nextRoomId>0){
			fi = new File(roomsDir+nextRoomId+".xml");
			if(fi.exists()){
				nextRoomId++;
			}else{
				break;
			}	
		}
		try {  
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    DocumentBuilder db = dbf.newDocumentBuilder();  		    
		    Document doc = db.newDocument();  		    
		    Element setting = doc.createElement("room");  
		    doc.appendChild(setting); 
		    
			Element nl = doc.createElement("title");  
			nl.appendChild(doc.createCDATASection(title));
			setting.appendChild(nl);
			
			Element nl2 = doc.createElement("tip");  
			nl2.appendChild(doc.createCDATASection(tip));
			setting.appendChild(nl2);

	        Element nl3 = doc.createElement("welcome");  
	        nl3.appendChild(doc.createCDATASection(welcome));
	        setting.appendChild(nl3);

	        Element nl4 = doc.createElement("max");  
	        nl4.appendChild(doc.createTextNode(String.valueOf(max)));
	        setting.appendChild(nl4);

	        Element nl5 = doc.createElement("owner");  
	        nl5.appendChild(doc.createCDATASection(owner));
	        setting.appendChild(nl5);

	        Element nl6 = doc.createElement("password");  
	        nl6.appendChild(doc.createTextNode(pass));
	        setting.appendChild(nl6);

	        Element nl7 = doc.createElement("member-only");  
	        nl7.appendChild(doc.createTextNode(memberOnly));
	        setting.appendChild(nl7);
	        
	        // The file is named after the ID, so new rooms, unlike rooms loaded by getRooms, have
	        // matching ID and file number.
	        saveDocument(doc,roomsDir+nextRoomId+".xml");
	        currentRoom.setFile(nextRoomId+".xml");
	        currentRoom.setRoomID(Integer.toString(nextRoomId));
			AllRooms.put(Integer.toString(nextRoomId), currentRoom);
			int thisRoomId = nextRoomId;
			currentRoom = null;
			// Adds the new file name to the list, inserting '|' only when the list does not
			// already end with one. Example: "1.xml" becomes "1.xml|2.xml".
			if (roomListContent==null || roomListContent.equals("")){
				roomListContent = nextRoomId+".xml";
			}else{
				if( roomListContent.endsWith("|") ){
					roomListContent = roomListContent + nextRoomId+".xml";
				}else{
					roomListContent = roomListContent + "|" + nextRoomId+".xml";
				}
			}
			// Rewrites the whole list file from memory, so it must mirror every room that should
			// survive a restart.
			FileWriter fw = new FileWriter(roomsDir+roomListFileName);
			fw.write(roomListContent);
			fw.close();
			// Moves past the used ID so the next addRoom starts its file check one number higher.
			nextRoomId++;
	        return thisRoomId;
		} catch (Exception e) {    
			return -1;
		} 
	}
	
	/**
	 * Unlike addRoom, welcome comes before tip in the parameter order. It applies the same
	 * validation and capacity clamp, and fails if the ID is unknown or its file has gone missing.
	 */
	public boolean updateRoom( String roomId, String title, String welcome, String tip, int max, String owner, String pass, String memberOnly ){
		
		if(title.equals("") || tip.equals("") || owner.equals("")){
			return false;
		}
		if( max < 1 || max > 100 ) max = 100;
		Room room = (Room) AllRooms.get(roomId);
		if(room==null){
			return false;
		}
		// Keeps the room's existing file name, so the ID and the file number stay as they were.
		String uri = roomsDir+room.getFile();
		File fi = new File(uri);
		if(!fi.exists()){
			return false;
		}
		try {  
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    DocumentBuilder db = dbf.newDocumentBuilder();  		    
		    // Builds a complete new document rather than patching the old one, so every field is
		    // replaced, including the password and the member-only flag.
		    Document doc = db.newDocument();  		    
		    Element setting = doc.createElement("room");  
		    doc.appendChild(setting); 
		    
			Element nl = doc.createElement("title");  
			nl.appendChild(doc.createCDATASection(title));
			setting.appendChild(nl);
			
			Element nl2 = doc.createElement("tip");  
			nl2.appendChild(doc.createCDATASection(tip));
			setting.appendChild(nl2);

	        Element nl3 = doc.createElement("welcome");  
	        nl3.appendChild(doc.createCDATASection(welcome));
	        setting.appendChild(nl3);

	        Element nl4 = doc.createElement("max");  
	        nl4.appendChild(doc.createTextNode(String.valueOf(max)));
	        setting.appendChild(nl4);

	        Element nl5 = doc.createElement("owner");  
	        nl5.appendChild(doc.createCDATASection(owner));
	        setting.appendChild(nl5);

	        Element nl6 = doc.createElement("password");  
	        nl6.appendChild(doc.createTextNode(pass));
	        setting.appendChild(nl6);

	        Element nl7 = doc.createElement("member-only");  
	        nl7.appendChild(doc.createTextNode(memberOnly));
	        setting.appendChild(nl7);
	        
	        saveDocument(doc,uri);
	        room.setTitle(title);
	        room.setTip(tip);
	        room.setWelcome(welcome);
	        room.setOwner(owner);
	        room.setMax(max);
	        room.setPass(pass);
	        room.setMemberOnly(memberOnly);
	        // In-memory fields change only after the document has been built without an exception.
	        room.setRoomID(roomId);
			AllRooms.put(roomId, room);
	        return true;
		} catch (Exception e) {    
			return false;
		} 
		
	}
	
	/**
	 * Plain lookup by ID string that returns null when no room has that ID.
	 */
	public Room findRoom(String roomId){ 
		Room r = (Room) AllRooms.get(roomId);
		if(r != null){
			return r;
		}else{
			return null;
		}
	}

	/**
	 * Collects each room's info view, with isAdmin selecting what Room.getRoomInfo includes.
	 */
	public ArrayList getAllRoom(boolean isAdmin)
	{ 
		ArrayList roomList = new ArrayList();
		// HashMap iteration order is unspecified, so clients receive rooms in no particular order,
		// not sorted by ID.
		for (Iterator iter = AllRooms.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			Room r = (Room) AllRooms.get(key);
			if(r != null){
				roomList.add(r.getRoomInfo(isAdmin));
			}
		}
		return roomList;
	}

	/**
	 * Deletes the room's file, drops it from AllRooms and removes its name from the list file.
	 * Returns false only for an unknown ID. A failure writing the list is ignored.
	 */
	public boolean removeRoom(String roomId){
		Room r = (Room) AllRooms.get(roomId);
		if(r != null){
			String rfile = r.getFile();
			File fi = new File(roomsDir+rfile);
			if(fi.exists()){
				fi.delete();
			}
			AllRooms.remove(roomId);
			// Picks the removal pattern by where the name first appears. At the start, the name
			// and one following '|' are removed. Elsewhere, the preceding '|' is removed together
			// with the name.
			int idx = roomListContent.indexOf(rfile);
			if( idx==0 ){
				roomListContent = roomListContent.replaceFirst(Pattern.quote(rfile)+"[|]?", "");
			}else{
				// The leading '|' and the lookahead only match whole entries. Example: removing
				// "1.xml" from "21.xml|1.xml" leaves "21.xml" rather than cutting into it.
				// Removing "2.xml" from "1.xml|2.xml|3.xml" gives "1.xml|3.xml".
				roomListContent = roomListContent.replaceFirst("[|]"+Pattern.quote(rfile)+"(?=[|]|$)", "");
			}
			try {
				FileWriter fw = new FileWriter(roomsDir+roomListFileName);
				fw.write(roomListContent);
				fw.close();
			} catch (Exception e) {}
				
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns false for an unknown room. Otherwise it defers to Room.isOwner.
	 */
	public boolean isRoomOwner(String roomId,String userName){
		Room r = (Room) AllRooms.get(roomId);
		if(r != null){
			return r.isOwner(userName);
		}else{
			return false;
		}
	}

	/**
	 * Loads settings from the given XML file into the fields. Each setting comes from the first
	 * element with its tag name, and empty or missing elements leave the current value. Booleans
	 * become true only for "true" in any letter case. Parse errors are printed and leave all
	 * fields as they were before the failure point.
	 */
	public void parseURI(String url){
		try {  
			File fi = new File(url); 
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    DocumentBuilder db = dbf.newDocumentBuilder();  		    
		    Document doc = db.parse(fi);  
			NodeList nl; 
			String tempStrVal;
			nl = doc.getElementsByTagName("banList"); 
			// Lists are split on commas exactly as updateBanList stores them, so a round trip
			// keeps the same entries.
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				banList = tempStrVal.split(",");
			}
			nl = doc.getElementsByTagName("banIP"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				banIPs = tempStrVal.split(",");
			}
			nl = doc.getElementsByTagName("filterWords"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				filterWords = tempStrVal.split(",");
			}

			nl = doc.getElementsByTagName("AllowPrivate"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				AllowPrivate = Boolean.valueOf(tempStrVal).booleanValue();
			}

			nl = doc.getElementsByTagName("AllowPaper"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				AllowPaper = Boolean.valueOf(tempStrVal).booleanValue();
			}

			nl = doc.getElementsByTagName("AllowRegister"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				AllowRegister = Boolean.valueOf(tempStrVal).booleanValue();
			}

			nl = doc.getElementsByTagName("AllowGuestLogin"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				AllowGuestLogin = Boolean.valueOf(tempStrVal).booleanValue();
			}
			
			nl = doc.getElementsByTagName("AllowOwnerKick"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				AllowOwnerKick = Boolean.valueOf(tempStrVal).booleanValue();
			}
			
			nl = doc.getElementsByTagName("AllowOwnerModifyRoom"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				AllowOwnerModifyRoom = Boolean.valueOf(tempStrVal).booleanValue();
			}
			nl = doc.getElementsByTagName("SavePublicMsg"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				SavePublicMsg = Boolean.valueOf(tempStrVal).booleanValue();
			}
			nl = doc.getElementsByTagName("SavePrivateMsg"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				SavePrivateMsg = Boolean.valueOf(tempStrVal).booleanValue();
			}
			nl = doc.getElementsByTagName("AllowRename"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				AllowRename = Boolean.valueOf(tempStrVal).booleanValue();
			}

			nl = doc.getElementsByTagName("timeZone"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				timeZone = tempStrVal;
			}
			nl = doc.getElementsByTagName("database"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				database = tempStrVal;
			}
			nl = doc.getElementsByTagName("gatewayURL"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				gatewayURL = tempStrVal;
			}
			nl = doc.getElementsByTagName("classPath"); 
			if ( nl.getLength() > 0 && nl.item(0).getFirstChild() != null){
				tempStrVal = nl.item(0).getFirstChild().getNodeValue();
				classPath = tempStrVal;
			}
		} catch (Exception e) {    
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs one public line. Returns false when public logging is off, when the room path escapes
	 * messagesDir, or on any failure. Remote mode always returns true after the call.
	 */
	public boolean savePublicMsg(String userName,String ip,String roomID,String msg,String date){
		if( SavePublicMsg ){
			// A leading '#' is stripped so "#5" and "5" log to the same room directory.
			if ( roomID.substring(0,1).equals("#") )
				roomID = roomID.substring(1);
			// In remote mode the gateway receives the room, user and message. The IP and date are
			// not sent.
			if ( !database.equalsIgnoreCase("file") ){
	        	RemotingClient cl = new RemotingClient(gatewayURL);
	        	cl.invokeMethod(classPath+".saveChatLog", new Object[] { roomID,userName,msg});
	        	return true;
			}
            // The returned date string names the day's file, so all lines for a room on one date
            // go into one XML file.
            String timeStr = DateUtil.getDate(timeZone);
            try{
                File fi = new File(messagesDir+roomID+"/");
                // Rejects room IDs such as "../x" that would resolve outside the messages
                // directory.
                if(!isWithinDir(new File(messagesDir), fi)) return false;
                if(!fi.exists()) fi.mkdir();
                fi = new File(messagesDir+roomID+"/"+timeStr+".xml");
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
    			DocumentBuilder db = dbf.newDocumentBuilder();    
    			Document doc;
    			// Starts a new <logs> document for a new day. Otherwise the existing file is
    			// parsed, extended and fully rewritten, so its cost grows with the day's log size.
    			if (!fi.exists()){
    		        doc = db.newDocument();  	    
    		        Element setting = doc.createElement("logs");  
    		        doc.appendChild(setting);
    			}else{
    				doc = db.parse(fi);
    			}
    			
    			Element documentElement = doc.getDocumentElement();		        
    			Element setting = doc.createElement("log");  
				// Line format: "[date] : user [ip] :message". CDATA keeps markup in the message
				// from being parsed as XML.
				setting.appendChild(doc.createCDATASection("["+date+"] : "+userName+" ["+ip+"] :"+msg));
				documentElement.appendChild(setting);
                return saveDocument(doc,messagesDir+roomID+"/"+timeStr+".xml");
            }catch(Exception e){
            }
        }
        return false;
	}
	
	/**
	 * Logs one private line to a single shared day file under messages/private. It returns the
	 * same kinds of results as savePublicMsg.
	 */
	public boolean savePrivateMsg(String userName,String ip,String targetName,String msg,String date){
       if( SavePrivateMsg ){
			// The remote call reuses saveChatLog with the target name in the position where
			// savePublicMsg passes the room ID.
			if ( !database.equalsIgnoreCase("file") ){
	        	RemotingClient cl = new RemotingClient(gatewayURL);
	        	cl.invokeMethod(classPath+".saveChatLog", new Object[] { targetName,userName,msg});
	        	return true;
			}
            String timeStr = DateUtil.getDate(timeZone);
            try{
                File fi = new File(messagesDir+"private/");
                if(!fi.exists()) fi.mkdir();
                // Unlike public logs, there is no per-room directory, so every private message
                // from the same day goes into one file, and the line's "to" part records the
                // recipient.
                fi = new File(messagesDir+"private/"+timeStr+".xml");
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
    			DocumentBuilder db = dbf.newDocumentBuilder();    
    			Document doc;
    			if (!fi.exists()){
    		        doc = db.newDocument();  	    
    		        Element setting = doc.createElement("logs");  
    		        doc.appendChild(setting);
    			}else{
    				doc = db.parse(fi);
    			}
    			
    			Element documentElement = doc.getDocumentElement();		        
    			Element setting = doc.createElement("log");  
				setting.appendChild(doc.createCDATASection("["+date+"] : "+userName+" ["+ip+"] to "+targetName+":"+msg));
				documentElement.appendChild(setting);
                return saveDocument(doc,messagesDir+"private/"+timeStr+".xml");
            }catch(Exception e){
            }
        }
        return false;
	}
	
}
