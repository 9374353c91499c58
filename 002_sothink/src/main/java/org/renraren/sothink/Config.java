/*
 * Holds the chat server's settings and its room registry, and stores both as files under dataDir.
 * A caller sets dataDir and then calls init, which builds the sub-folder paths and runs
 * checkSetting. checkSetting creates any missing folders and default files, and otherwise loads
 * config.xml through parseURI and the rooms named in roomlist.txt through getRooms and parseRoom.
 * After that, the ban, filter and room methods keep the in-memory arrays and the AllRooms map in
 * step with config.xml, the per-room XML files and the pipe-separated room list, saving XML
 * through writeFile. The message-saving methods append entries to per-day XML log files under the
 * messages folder.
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renraren.sothink.utils.DateUtil;
import org.renraren.sothink.utils.Md5;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Config {
	
	protected static Log log =
        LogFactory.getLog(Config.class.getName());
	
	/**
	 * Must be set before init and must end with a path separator, because init appends sub-folder
	 * names directly; for example "/srv/chat/" yields "/srv/chat/rooms/".
	 */
	public String dataDir;
	private String roomDir;
	/**
	 * Names the file in roomDir that lists room XML file names joined by "|", such as
	 * "1.xml|2.xml"; getRooms reads it, and addRoom and removeRoom rewrite it from roomFiles.
	 */
	private String roomListFile="roomlist.txt";
	private String userDir;
	private String configFile;
	private String msgDir;
	/**
	 * Only reported to admins as maxOnline by getServerInfo; no method here changes it.
	 */
	private int max=500;
	/**
	 * These three arrays stay null until parseURI or an update method fills them with the
	 * comma-split pieces of the stored text.
	 */
	private String[] banList=null;
	private String[] banIP=null;
	private String[] filterWords=null;
	/**
	 * In-memory copy of the room list text; it stays null until getRooms reads more than one
	 * character or addRoom stores the first entry.
	 */
	private String roomFiles;
	/**
	 * Lives only in memory, so added or removed entries last until the process ends.
	 */
	private ArrayList<String> news=new ArrayList<String>();
	
	public boolean AllowPrivate=true;
	public boolean AllowPaper=true;
	public boolean AllowRegister=true;
	public boolean AllowVideo=false;
	public boolean AllowGuestLogin=true;
	public boolean AllowOwnerKick=true;
	public boolean SavePublicMsg=true;
	public boolean SavePrivateMsg=false;
	public boolean AllowRename=true;
	/**
	 * Keyed by the room ID string taken from roomID, not by file name.
	 */
	public Map<String, Room> AllRooms=new HashMap<String, Room>();
	/**
	 * Scratch reference used while parseRoom or addRoom builds a Room; it is reset to null once
	 * the room is stored in AllRooms.
	 */
	private Room ServerRoom;
	/**
	 * Passed to DateUtil.getDate to pick the date that names each day's log file.
	 */
	public String timeZone="GMT+08:00";
	/**
	 * Next room ID to hand out. parseRoom numbers loaded rooms 1, 2, 3 in list order, and addRoom
	 * moves it past any existing N.xml file.
	 */
	private int roomID=1;
	
	/**
	 * The paths must be derived before checkSetting runs, because it creates and reads the folders
	 * and files they name.
	 */
	public void init(){
		roomDir=dataDir + "rooms/";
		userDir=dataDir + "users/";
		configFile=dataDir + "config.xml";
		msgDir=dataDir + "messages/";
		checkSetting();
	}
	
	/**
	 * Every level gets the four public flags and news. Only "admin" also gets the remaining flags,
	 * the limit, the ban and filter arrays and the full room details through getAllRoom(true);
	 * other levels get getAllRoom(false). level must not be null, because equals is called on it.
	 */
	public Map getServerInfo(String level){
		Map<String, Object> info=new HashMap<String, Object>();
		ArrayList rooms=null;
		info.put("AllowPrivate", AllowPrivate);
		info.put("AllowPaper", AllowPaper);
		info.put("AllowRegister", AllowRegister);
		info.put("AllowVideo", AllowVideo);
		info.put("news", news);
		if (level.equals("admin")){
			rooms=getAllRoom(true);
			info.put("timeZone", timeZone);
			info.put("AllowGuestLogin", AllowGuestLogin);
			info.put("AllowOwnerKick", AllowOwnerKick);
			info.put("SavePublicMsg", SavePublicMsg);
			info.put("SavePrivateMsg", SavePrivateMsg);
			info.put("AllowRename", AllowRename);
			info.put("maxOnline", max);
			info.put("banList", banList);
			info.put("banIP", banIP);
			info.put("filterWords", filterWords);
		} else {
			rooms=getAllRoom(false);
		}
		info.put("rooms", rooms);
		return info;
	}

	/**
	 * create necessary files and folders
	 */
	private boolean checkSetting(){
		// These two entries are added on each call, so running init twice leaves duplicates.
		news.add("Welcome to Sothink Flash Chat! Our office hours: 9:00 a.m. (GMT +8:00) ~ 5:30 p.m.");
		news.add("If you have any question, feel free to talk privately with our Support members; we will try our best to serve for you.");
		//data root dir
		File d=new File(dataDir);
		// mkdir creates only the last folder level, so the parent of dataDir must already exist
		// for this and the later folders to appear.
		if(!d.exists()){
			d.mkdir();
		}
		//rooms dir
		d=new File(roomDir);
		if(!d.exists()){
			d.mkdir();
		}
		//users dir
		d=new File(userDir);
		if(!d.exists()){
			d.mkdir();
		}
		//user infos dir
		d=new File(dataDir + "userInfos/");
		if(!d.exists()) {
			d.mkdir();
		}
		//messages dir
		d=new File(msgDir);
		if(!d.exists()) {
			d.mkdir();
		}
		//admin user
		d=new File(userDir, "admin.dat");
		// Seeds an admin account file with "3|" followed by the value Md5.getMD5ofStr returns for
		// a password built from the literal "admin"; an IOException is swallowed, which can leave
		// the file empty.
		if (!d.exists()) {
			try {
				d.createNewFile();
				FileWriter fw=new FileWriter(userDir + "admin.dat");
				String admin="admin";
				String pass="admin" + admin.substring(2);
				Md5 md5=new Md5();
                fw.write("3|"+md5.getMD5ofStr(pass));
                fw.close();
			} catch (IOException ioe) {
			}
		}
		//admin userInfos
		d=new File(dataDir + "userInfos/", "admin.xml");
		// Gives the admin a default profile and text style; any failure is ignored and the file
		// stays missing.
		if(!d.exists()) {
    		try {
    			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder=factory.newDocumentBuilder();
    			Document doc=builder.newDocument();
    			Element root=doc.createElement("user");
    			doc.appendChild(root);
    			Element tmpNode=doc.createElement("profile");
    			tmpNode.setAttribute("icon", "e1");
    			tmpNode.setAttribute("male", "");
    			tmpNode.setAttribute("nick", "admin");
    			root.appendChild(tmpNode);
    			tmpNode=doc.createElement("fancy");
    			tmpNode.setAttribute("b", "0");
    			tmpNode.setAttribute("i", "0");
    			tmpNode.setAttribute("u", "0");
    			tmpNode.setAttribute("color", "0");
    			root.appendChild(tmpNode);
    			writeFile(doc,dataDir+"userInfos/"+"admin.xml");
			} catch (Exception e) {
			}
			
		}
		//config.xml
		d=new File(configFile);
		// A new config.xml gets banList, banIP and filterWords elements, each with one CDATA
		// section, but the arrays are not loaded from it in this run. An existing file is parsed
		// right away by parseURI.
		if(!d.exists()){
			try{
				DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder=factory.newDocumentBuilder();
    			Document doc=builder.newDocument();
    			Element root=doc.createElement("setting");
    			doc.appendChild(root);
    			Element tmpNode=doc.createElement("banList");
    			Node n_txt=doc.createCDATASection("fuck");
    			tmpNode.appendChild(n_txt);
    			root.appendChild(tmpNode);
    			tmpNode=doc.createElement("banIP");
    			n_txt=doc.createCDATASection("");
    			tmpNode.appendChild(n_txt);
    			root.appendChild(tmpNode);
    			tmpNode=doc.createElement("filterWords");
    			n_txt=doc.createCDATASection("fuck");
    			tmpNode.appendChild(n_txt);
    			root.appendChild(tmpNode);
    			writeFile(doc,configFile);
			} catch(Exception e){}
		} else {
			this.parseURI(configFile);
		}
		//roomlist.txt
		d=new File(roomDir+roomListFile);
		// A new room list starts empty, which leaves roomFiles null; an existing list is loaded
		// into AllRooms.
		if(!d.exists()){
			try{d.createNewFile();}catch(Exception e){}
		} else {
			this.getRooms();
		}
		return true;
	}
	
	/**
	 * Names match by substring, so with banList {"bob"} the user "bobby" is banned, while IPs must
	 * match exactly. u must be non-null whenever banList has entries.
	 */
	public boolean isBanned(String u, String ip){
		if(banList!=null && banList.length>0){
            int n=banList.length;
            for(int i=0;i<n;i++){
            	// an empty entry would match every user name
            	if(!banList[i].equals("") && u.indexOf(banList[i])!=-1){
            		return true;
            	}
            }
		}
		if(banIP!=null && banIP.length>0 && ip!=null){
			int n=banIP.length;
            for(int i=0;i<n;i++){
            	if(ip.equals(banIP[i])){
            		return true;
            	}
            }
            return false;
		}
		return false;
	}
	
	/**
	 * Each filter word is matched literally and case-sensitively and replaced by one asterisk per
	 * character, so with the word "bad", "so bad" becomes "so ***". Words are applied in array
	 * order. An empty word changes nothing, because it is replaced by an empty string.
	 */
	public String filterMsg(String msg){
		if(filterWords!=null && filterWords.length>=1 && msg!=null){
			int num=filterWords.length;
			for(int i=0;i<num;i++){
				String tmp=filterWords[i];
				int n=tmp.length();
				String re="";
				for(int k=0;k<n;k++){
					re  +="*" ;
				}
				// Quoting stops characters such as "." or "(" in a word from acting as regex
				// syntax.
				Pattern p=Pattern.compile(Pattern.quote(tmp));
				Matcher m=p.matcher(msg);
				msg = m.replaceAll(re);
			}
		}
		return msg;
	}
	
	/**
	 * Null and empty text are rejected; duplicates are accepted.
	 */
	public boolean addNews(String msg){
		if(msg==null || msg.equals("")){
			return false;
		}
		news.add(msg);
		return true;
	}
	
	/**
	 * Only the first equal entry is removed. Returning right after the removal avoids stepping
	 * over indices that have shifted.
	 */
	public boolean removeNews(String s){
		int n=news.size();
		for(int i=0;i<n;i++){
			if(news.get(i).equals(s)){
				news.remove(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An index outside 0..size-1 returns false instead of throwing.
	 */
	public boolean removeNews(int index){
		int n=news.size();
		if(index>=0 && index<n){
			news.remove(index);
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the raw comma-separated text in the first banList element of config.xml, then
	 * replaces the array; for example "amy,bob" becomes {"amy","bob"}. A parse error, a missing
	 * element or a null argument returns false and leaves banList as it was.
	 */
	public boolean updateBanList(String banUsers){
		try{
			File f=new File(configFile);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document doc=builder.parse(f);
			String[] arr=banUsers.split(",");
			NodeList nl=doc.getElementsByTagName("banList");
			Element info=(Element)nl.item(0);
			Node rootNode=info;
			// An existing first child, whatever its kind, has its value overwritten in place; an
			// empty element gets a new CDATA section.
			Node childNode=rootNode.getFirstChild();
			if(childNode==null){
				Node tmp=doc.createCDATASection(banUsers);
				rootNode.appendChild(tmp);
			} else {
				childNode.setNodeValue(banUsers);
			}
			writeFile(doc,configFile);
			banList=arr;
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Same steps as updateBanList, applied to the banIP element and array. An empty string splits
	 * to {""}, which matches no real IP in isBanned.
	 */
	public boolean updateBanIp(String banIps){
		try{
			File f=new File(configFile);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document doc=builder.parse(f);
			String[] arr=banIps.split(",");
			NodeList nl=doc.getElementsByTagName("banIP");
			Element info=(Element)nl.item(0);
			Node rootNode=info;
			Node childNode=rootNode.getFirstChild();
			if(childNode==null){
				Node tmp=doc.createCDATASection(banIps);
				rootNode.appendChild(tmp);
			} else {
				childNode.setNodeValue(banIps);
			}
			writeFile(doc,configFile);
			banIP=arr;
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Same steps as updateBanList, applied to the filterWords element and array.
	 */
	public boolean updateFilterWords(String words){
		try{
			File f=new File(configFile);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document doc=builder.parse(f);
			String[] arr=words.split(",");
			NodeList nl=doc.getElementsByTagName("filterWords");
			Element info=(Element)nl.item(0);
			Node rootNode=info;
			Node childNode=rootNode.getFirstChild();
			if(childNode==null){
				Node tmp=doc.createCDATASection(words);
				rootNode.appendChild(tmp);
			} else {
				childNode.setNodeValue(words);
			}
			writeFile(doc,configFile);
			filterWords=arr;
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Only keys that are present with non-null values change anything. A value sets its flag to
	 * true only if its toString is exactly "true", so "TRUE" or "yes" sets false. AllowVideo is
	 * not among the eight handled keys, and nothing is written to config.xml.
	 */
	public boolean updateConfig(Map setting){
		if(setting==null){
			return false;
		}
		if(setting.get("AllowGuestLogin")!=null){
            this.AllowGuestLogin=setting.get("AllowGuestLogin").toString().equals("true");
		}
		if(setting.get("AllowOwnerKick")!=null){
		    this.AllowOwnerKick=setting.get("AllowOwnerKick").toString().equals("true");
		}
		if(setting.get("AllowPrivate")!=null){
		    this.AllowPrivate=setting.get("AllowPrivate").toString().equals("true");
		}
		if(setting.get("AllowRegister")!=null){
		    this.AllowRegister=setting.get("AllowRegister").toString().equals("true");
		}
		if(setting.get("AllowPaper")!=null){
		    this.AllowPaper=setting.get("AllowPaper").toString().equals("true");
		}
		if(setting.get("SavePrivateMsg")!=null){
		    this.SavePrivateMsg=setting.get("SavePrivateMsg").toString().equals("true");
		}
		if(setting.get("SavePublicMsg")!=null){
		    this.SavePublicMsg=setting.get("SavePublicMsg").toString().equals("true");
		}
		if(setting.get("AllowRename")!=null){
			this.AllowRename=setting.get("AllowRename").toString().equals("true");
		}
		return true;
	}
	
	/**
	 * Serializes the DOM as indented UTF-8 XML and replaces the file's contents; any exception
	 * returns false.
	 */
	private boolean writeFile(Document doc, String file){
		try{
			Transformer t =TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty("encoding", "utf-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            FileOutputStream f=new FileOutputStream(file);
            t.transform(new DOMSource(doc), new StreamResult(f));
            f.close();
            return true;
		} catch (Exception e){
			return false;
		}
	}
	
	/**
	 * Joins all lines with no separator, and text of zero or one character is ignored. Each
	 * non-empty "|" piece goes to parseRoom, so "1.xml||3.xml" loads two rooms with IDs 1 and 2.
	 * Calling this again would register the same files a second time under new IDs.
	 */
	public void getRooms(){
		try {
			FileReader fr=new FileReader(roomDir+roomListFile);
			BufferedReader bReader=new BufferedReader(fr);
			String Line="";
			String tmp;
			while ((tmp=bReader.readLine ()) != null){
				Line += tmp;
			}
			bReader.close();
			if (Line.length()>1){
    			roomFiles=Line;
    			String[] arr=Line.split("\\|");
    			for(int i=0;i<arr.length;i++){
                     if(!arr[i].equals("") && arr[i]!=null){
                    	 this.parseRoom(arr[i]);
                     }
    			}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Resolves the name inside roomDir and reads the first child of each known element. If title
	 * or tip has no child node, or max is not an integer, the exception is printed and the room is
	 * skipped. A loaded room's ID comes from the counter, not the file name, so "5.xml" can become
	 * room "1".
	 */
	private void parseRoom(String s){
		try{
            String uri=roomDir+s;
			File f=new File(uri);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document doc=builder.parse(f);
			ServerRoom=new Room();
			String title="";
			NodeList nl=doc.getElementsByTagName("title");
			if(nl.getLength()>0){
                title=nl.item(0).getFirstChild().getNodeValue();
                ServerRoom.setTitle(title);
			}
			nl=doc.getElementsByTagName("tip");
			if(nl.getLength()>0){
				String tip=nl.item(0).getFirstChild().getNodeValue();
                ServerRoom.setTip(tip);
			}
			nl=doc.getElementsByTagName("welcome");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				String welcome=nl.item(0).getFirstChild().getNodeValue();
				ServerRoom.setWelcome(welcome);
			}
			
			nl=doc.getElementsByTagName("max");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				String max=nl.item(0).getFirstChild().getNodeValue();
				ServerRoom.setMax(new Integer(max));
			}
			nl=doc.getElementsByTagName("owner");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				String owner=nl.item(0).getFirstChild().getNodeValue();
				ServerRoom.setOwner(owner);
			}
			
			nl=doc.getElementsByTagName("password");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				String pass=nl.item(0).getFirstChild().getNodeValue();
				ServerRoom.setPass(pass);
			}
			
			nl=doc.getElementsByTagName("member-only");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				String memberOnly=nl.item(0).getFirstChild().getNodeValue();
				ServerRoom.setMemberOnly(memberOnly);
			}
			
			// The ID is assigned only after every field has parsed, so a file that fails uses up
			// no ID.
			ServerRoom.setRoomID(Integer.toString(roomID));
			ServerRoom.setFile(s);
			AllRooms.put(Integer.toString(roomID),ServerRoom);
			ServerRoom=null;
			roomID++;
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the new room ID, or -1 when title, tip or owner is empty or building the file
	 * throws. title, tip and who must be non-null. maxnum outside 1..100 becomes 100 (0 or 250
	 * both give 100), and spaces are removed from the owner, so "a b" becomes "ab".
	 */
	public int addRoom(String title,String tip,String welcome, int maxnum, String who, String pass, String memberOnly){
	    if(title.equals("") || tip.equals("") || who.equals("")){
	    	return -1;
	    }
		if (maxnum<1 || maxnum>100){
			maxnum=100;
		}
		try {
			who=who.replace(" ","");
		} catch (Exception e) {
		}
		ServerRoom=new Room();
		ServerRoom.setTitle(title);
		ServerRoom.setTip(tip);
		ServerRoom.setOwner(who);
		ServerRoom.setMax(maxnum);
		ServerRoom.setPass(pass);
		ServerRoom.setMemberOnly(memberOnly);
		ServerRoom.setWelcome(welcome);
		// Checks roomDir for N.xml starting at roomID and stops at the first free number; with
		// 1.xml and 2.xml on disk and roomID at 1, it picks 3.
		while(roomID>0){
			File f=new File(roomDir+roomID+".xml");
			if(!f.exists()){
				break;
			}
			roomID++;
		}
		try {
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document doc=builder.newDocument();
			Element root=doc.createElement("room");
			doc.appendChild(root);
			Element tmpNode=doc.createElement("title");
			Node n_txt= doc.createCDATASection(title);
			tmpNode.appendChild(n_txt);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("tip");
			n_txt= doc.createCDATASection(tip);
			tmpNode.appendChild(n_txt);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("welcome");
			n_txt= doc.createCDATASection(welcome);
			tmpNode.appendChild(n_txt);
			root.appendChild(tmpNode);
			
            tmpNode=doc.createElement("max");
			// max, password and member-only are stored as plain text nodes, while the free-text
			// fields use CDATA sections.
			Text n_node=doc.createTextNode(String.valueOf(maxnum));
			tmpNode.appendChild(n_node);
            root.appendChild(tmpNode);
            
			tmpNode=doc.createElement("owner");
			n_txt= doc.createCDATASection(who);
			tmpNode.appendChild(n_txt);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("password");
			n_node=doc.createTextNode(pass);
			tmpNode.appendChild(n_node);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("member-only");
			n_node=doc.createTextNode(memberOnly);
			tmpNode.appendChild(n_node);
            root.appendChild(tmpNode);
            
            // The room is written, registered in AllRooms and added to the list in that order, all
            // inside the same try block, so an exception after the write returns -1.
            writeFile(doc, roomDir+roomID+".xml");
            ServerRoom.setFile(roomID+".xml");
            ServerRoom.setRoomID(Integer.toString(roomID));
            AllRooms.put(Integer.toString(roomID),ServerRoom);
            int num=roomID;
            ServerRoom=null;
            // Appends "N.xml" and adds a "|" only when the list doesn't already end with one; the
            // whole list is then rewritten to roomlist.txt.
            if(roomFiles!=null && !roomFiles.equals("")){
            	if(roomFiles.endsWith("|")){
                    roomFiles += roomID+".xml";
                }else {
                    roomFiles +="|" + roomID+".xml";
                }
            } else {
            	roomFiles=roomID+".xml";
            }
            FileWriter fw=new FileWriter(roomDir+roomListFile);
            fw.write(roomFiles);
            fw.close();
            // Moving the counter past the number just used makes the next addRoom start probing at
            // N+1.
            roomID++;
            return num;
		} catch (Exception e){
			return -1;
		}
	}
	
	/**
	 * Applies the same checks and clamping as addRoom, but needs both the registered room and its
	 * file to exist. It rebuilds the whole room XML from the arguments instead of editing the old
	 * file, so every field must be supplied. Unlike addRoom, welcome comes before tip in the
	 * parameter list.
	 */
	public boolean updateRoom(String rid,String title,String welcome,String tip, int maxnum, String who, String pass,String memberOnly){
	    if(title.equals("") || tip.equals("") || who.equals("")){
	    	return false;
	    }
		if (maxnum<1 || maxnum>100){
			maxnum=100;
		}
		Room m=AllRooms.get(rid);
		if(m==null){
			return false;
		}
		try {
			who=who.replace(" ","");
		} catch (Exception e) {
		}
		String filepath=roomDir+m.getFile();
		File f=new File(filepath);
		if(!f.exists()){
			return false;
		}
		//update file and Room item
		try {
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document doc=builder.newDocument();
			Element root=doc.createElement("room");
			doc.appendChild(root);
			Element tmpNode=doc.createElement("title");
			Node n_txt= doc.createCDATASection(title);
			tmpNode.appendChild(n_txt);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("tip");
			n_txt= doc.createCDATASection(tip);
			tmpNode.appendChild(n_txt);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("welcome");
			n_txt= doc.createCDATASection(welcome);
			tmpNode.appendChild(n_txt);
			root.appendChild(tmpNode);
			
            tmpNode=doc.createElement("max");
			Text n_node=doc.createTextNode(String.valueOf(maxnum));
			tmpNode.appendChild(n_node);
            root.appendChild(tmpNode);
            
			tmpNode=doc.createElement("owner");
			n_txt= doc.createCDATASection(who);
			tmpNode.appendChild(n_txt);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("password");
			n_node=doc.createTextNode(pass);
			tmpNode.appendChild(n_node);
            root.appendChild(tmpNode);
            
            tmpNode=doc.createElement("member-only");
			n_node=doc.createTextNode(memberOnly);
			tmpNode.appendChild(n_node);
            root.appendChild(tmpNode);
            
            writeFile(doc, filepath);
            // The Room object in the map is changed in place after the file is written, so anyone
            // holding it sees the new values.
            m.setTitle(title);
            m.setTip(tip);
            m.setWelcome(welcome);
            m.setOwner(who);
            m.setMax(maxnum);
            m.setPass(pass);
            m.setMemberOnly(memberOnly);
            m.setRoomID(rid);
            AllRooms.put(rid, m);
            return true;
		} catch (Exception e){
			log.debug(e.toString());
			return false;
		}
	}
	
	/**
	 * Returns null for an unknown ID.
	 */
	public Room findRoom(String room){
		Room m=AllRooms.get(room);
		if(m!=null){
			return m;
		}
		return null;
	}
	
	/**
	 * The order follows HashMap iteration, not ID order. Room.getRoomInfo receives isAll to decide
	 * which fields each map carries.
	 */
	public ArrayList getAllRoom(boolean isAll){
		ArrayList<Map> list=new ArrayList<Map>();
        Iterator it=AllRooms.entrySet().iterator();
        while(it.hasNext()){
        	Map.Entry entry=(Map.Entry)it.next();
        	String str=(String)entry.getKey();
        	Room u=AllRooms.get(str);
    		if(u!=null){
    			Map r=u.getRoomInfo(isAll);
    			list.add(r);
    		}
        }	
		return list;
	}
	
	/**
	 * Deletes the room file, drops the room from the map and removes its name from roomFiles. At
	 * the start of the list the name and one following "|" go, so "1.xml|2.xml" becomes "2.xml".
	 * Elsewhere, the "|" before the name goes only where the name ends at a "|" or at the end, so
	 * removing "1.xml" from "11.xml|1.xml" leaves "11.xml".
	 */
	public boolean removeRoom(String rid){
		Room m=AllRooms.get(rid);
		if(m!=null){
			String f=m.getFile();
			File file=new File(roomDir+f);
			if(file.exists()){
				file.delete();
			}
			AllRooms.remove(rid);
			int p=roomFiles.indexOf(f);
			if(p==0){
				roomFiles=roomFiles.replaceFirst(Pattern.quote(f)+"[|]?","");
			} else {
				roomFiles=roomFiles.replaceFirst("[|]"+Pattern.quote(f)+"(?=[|]|$)","");
			}
			//update room list file
			try{
                FileWriter fw=new FileWriter(roomDir+roomListFile);
                fw.write(roomFiles);
                fw.close();
			} catch(Exception e){}
			return true;
		}
		return false;
	}

	/**
	 * An unknown room gives false; otherwise the answer comes from Room.isOwner.
	 */
	public boolean isRoomOwner(String room, String user){
		Room m=AllRooms.get(room);
		if(m!=null){
			return m.isOwner(user);
		}
		return false;
	}
	
	/**
	 * Each present, non-empty element replaces its array with the comma-split text; missing or
	 * empty elements leave the current value. On an exception the trace is printed and the
	 * remaining elements are not read.
	 */
	public void parseURI(String uri){
		try{
			File f=new File(uri);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=factory.newDocumentBuilder();
			Document doc=builder.parse(f);
			String tmp;
			NodeList nl=doc.getElementsByTagName("banList");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				tmp=nl.item(0).getFirstChild().getNodeValue();
				banList=tmp.split(",");
			}
			nl=doc.getElementsByTagName("banIP");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				tmp=nl.item(0).getFirstChild().getNodeValue();
				banIP=tmp.split(",");
			}
			nl=doc.getElementsByTagName("filterWords");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				tmp=nl.item(0).getFirstChild().getNodeValue();
				filterWords=tmp.split(",");
			}
			nl=doc.getElementsByTagName("news");
			if(nl.getLength()>0 && nl.item(0).getFirstChild()!=null){
				tmp=nl.item(0).getFirstChild().getNodeValue();
				filterWords=tmp.split(",");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only while SavePublicMsg is set. A leading "#" is removed, so "#lobby" logs to the
	 * "lobby" folder. receiver must be non-empty, because substring runs outside the try block.
	 * The day's file is parsed if it exists, one entry "[time] : sender:msg" is appended, and the
	 * whole file is rewritten. The result is writeFile's return value, or false on any exception.
	 */
	public boolean savePublicMsg(String sender, String receiver, String msg, String time){
		if(SavePublicMsg){
			if(receiver.substring(0, 1).equals("#")){
				receiver=receiver.substring(1);
			}
			String date=DateUtil.getDate(timeZone);
			try{
				File f=new File(msgDir+receiver+"/");
				// Rejects receivers whose folder resolves outside msgDir, such as "../x", before
				// any folder is created.
				if(!isInsideDir(new File(msgDir), f)) {
					return false;
				}
				if(!f.exists()) {
					f.mkdir();
				}
				f=new File(msgDir+receiver+"/"+date+".xml");
				DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder=factory.newDocumentBuilder();
    			Document doc=null;
    			Element root;
    			if(!f.exists()){
    				doc=builder.newDocument();
        			root=doc.createElement("logs");
        			doc.appendChild(root);
    			} else {
    				doc=builder.parse(f);
    			}
    			Element nl=doc.getDocumentElement();
    			Element n=doc.createElement("log");
    			Node n_txt=doc.createCDATASection("["+time+"] : "+sender+":"+msg);
    			n.appendChild(n_txt);
    			nl.appendChild(n);
    			return writeFile(doc,msgDir+receiver+"/"+date+".xml");
			}catch(Exception e){
			}
		}
		return false;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator keeps a sibling such
	 * as "messages2" from passing a plain prefix test against "messages".
	 */
	private boolean isInsideDir(File base, File f) throws IOException {
		String basePath=base.getCanonicalPath();
		String path=f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}
	
	/**
	 * Runs only while SavePrivateMsg is set. All private messages share one file per day in the
	 * private folder, each stored as "[time] : sender to receiver:msg"; the file is parsed,
	 * extended and rewritten the same way as in savePublicMsg.
	 */
	public boolean savePrivateMsg(String sender, String receiver, String msg, String time){
		if(SavePrivateMsg){
			String date=DateUtil.getDate(timeZone);
			try{
				File f=new File(msgDir+"private/");
				if(!f.exists()) {
					f.mkdir();
				}
				f=new File(msgDir+"private/"+date+".xml");
				DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder=factory.newDocumentBuilder();
    			Document doc=null;
    			if(!f.exists()){
    				doc=builder.newDocument();
        			doc.appendChild(doc.createElement("logs"));
    			} else {
    				doc=builder.parse(f);
    			}
    			Element n=doc.createElement("log");
    			n.appendChild(doc.createCDATASection("["+time+"] : "+sender+" to "+receiver+":"+msg));
    			doc.getDocumentElement().appendChild(n);
    			return writeFile(doc,msgDir+"private/"+date+".xml");
			}catch(Exception e){
			}
		}
		return false;
	}

}
