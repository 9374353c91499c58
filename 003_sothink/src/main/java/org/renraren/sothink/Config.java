/*
 * Keeps the chat server's settings and room catalogue in an XML-backed data directory, and writes
 * chat logs either to that directory or through a remote gateway. The caller sets dataDir and then
 * calls init, which derives the sub-paths, creates missing folders and seed files, loads
 * config.xml into the fields, and loads every room named in the room list into AllRooms. After
 * startup, the update methods change config.xml and the in-memory fields together, and the room
 * methods keep three things in step: each room's XML file, the "|"-separated room list text and
 * its file, and the AllRooms map. Room IDs come from the shared counter nextRoomId, which both
 * loading and adding advance.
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
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.renraren.server.net.remoting.RemotingClient;
import org.renraren.sothink.utils.DateUtil;
import org.renraren.sothink.utils.Md5;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Config {
    /**
     * Root folder for all stored data. It must be set before init, and it must end with a path
     * separator, because every derived path is built by plain string concatenation; for example
     * "data/" gives "data/rooms/".
     */
    public  String dataDir;
    private String roomsDir;
    /**
     * Name of the file inside roomsDir that lists room XML file names separated by "|".
     */
    private String roomListFileName="roomlist.txt";
    private String usersDir;
    private String configPath;
    private String messagesDir;

    /**
     * The three lists below are filled by splitting comma-separated text from config.xml or from
     * the update methods. They stay null until a config file with those elements has been parsed.
     */
    private String[] banList     = null;
    private String[] banIpList   = null;
    private String[] filterWords = null;

    /**
     * In-memory copy of the room list file. addRoom appends to it, removeRoom cuts from it, and
     * each of them rewrites the whole file from it.
     */
    private String roomListText;

    /**
     * Announcement strings sent to clients. They are not persisted: initFiles adds two fixed
     * entries at startup, and addNews and removeNews change only this list.
     */
    private ArrayList news=new ArrayList();

    public boolean AllowPrivate            = true;
    public boolean AllowPaper              = true;
    public boolean AllowRegister           = true;
    public boolean AllowGuestLogin         = true;
    public boolean AllowOwnerKick          = true;
    public boolean AllowOwnerModifyRoom    = true;
    public boolean SavePublicMsg           = true;
    public boolean SavePrivateMsg          = false;
    public boolean AllowRename             = true;

    /**
     * When this value is not "file" (compared ignoring case), message logging goes to the remote
     * gateway, using gatewayURL and classPath.
     */
    public String database="file";
    public String gatewayURL="";
    public String classPath="";

    /**
     * Maps a room ID string to its Room. IDs are assigned from nextRoomId and do not have to match
     * the number in the room's file name.
     */
    public Map AllRooms=new HashMap();
    /**
     * Scratch reference used while getRoom or addRoom builds a Room. Both methods set it back to
     * null once the room has been stored.
     */
    private Room currentRoom;

    public String timeZone="GMT+00:00";

    /**
     * Next room ID to hand out. getRoom increments it once for each room it loads, and addRoom
     * moves it past any existing "<n>.xml" file.
     */
    private int  nextRoomId=1;

    /**
     * init must run only after dataDir is set. Calling it again adds the default news entries a
     * second time and reloads rooms under fresh IDs.
     */
    public void init(){
        roomsDir    = dataDir + "rooms/";
        usersDir    = dataDir+ "users/";
        configPath = dataDir + "config.xml";
        messagesDir = dataDir+ "messages/";


        initFiles();

    }

    /**
     * Builds the map sent to a client. Every caller gets the public flags, the news list, the time
     * zone and summary room info; admins also get moderation lists, logging settings, the remote
     * gateway fields and full room info. userLevel is compared with equals, so it must not be
     * null.
     */
    public Map getServerInfo(String userLevel){
        Map serverInfo=new HashMap();

        ArrayList roomList=null;

        serverInfo.put("AllowPrivate", this.AllowPrivate);
        serverInfo.put("AllowPaper", this.AllowPaper);
        serverInfo.put("AllowRegister", this.AllowRegister);
        serverInfo.put("news",this.news);
        serverInfo.put("timeZone",this.timeZone);

        serverInfo.put("AllowOwnerModifyRoom", this.AllowOwnerModifyRoom);


        // The match is exact and case-sensitive: only the string "admin" gets the extended set of
        // keys and getAllRoom(true).
        if(userLevel.equals("admin")){
            //获取所有房间信息
            roomList=getAllRoom(true);

            serverInfo.put("AllowGuestLogin", this.AllowGuestLogin);
            serverInfo.put("AllowOwnerKick", this.AllowOwnerKick);
            serverInfo.put("SavePublicMsg", this.SavePublicMsg);
            serverInfo.put("SavePrivateMsg", this.SavePrivateMsg);
            serverInfo.put("AllowRename", this.AllowRename);
            serverInfo.put("banList", this.banList);
            serverInfo.put("banIP", this.banIpList);
            serverInfo.put("filterWords", this.filterWords);
            serverInfo.put("database", this.database);
            serverInfo.put("gatewayURL", this.gatewayURL);
            serverInfo.put("classPath", this.classPath);
        }else{
            //获取所有房间信息
            roomList=getAllRoom(false);
        }


        serverInfo.put("rooms", roomList);


        return serverInfo;

    }

    /**
     * Creates the data layout in a fixed order. Folders come first. Then come the default admin
     * account files if absent, then the settings (written when config.xml is missing, parsed when
     * it exists), and last the rooms (an empty list file is created, or the existing list is
     * loaded). The method returns true in every case, because each failure inside it is swallowed.
     */
    private boolean initFiles(){
        news.add("Welcome to Bluebird Video Chat! Our office hours: 9:00 a.m. (GMT +8:00) ~ 5:30 p.m.");
        news.add("If you have any question, feel free to talk privately with our Support members; we will try our best to serve for you.");

        File dir;
        // File.mkdir creates a single level only, so the parent of dataDir must already exist.
        // dataDir itself has to exist before its sub-folders can be made.
        dir = new File(dataDir);
        if (!dir.exists()) dir.mkdir();

        dir = new File(roomsDir);
        if (!dir.exists()) dir.mkdir();

        dir = new File(usersDir);
        if (!dir.exists()) dir.mkdir();

        dir=new File(dataDir+ "userInfos/");
        if (!dir.exists()) dir.mkdir();

        dir = new File(messagesDir);
        if (!dir.exists()) dir.mkdir();

        File file;

        // Written only when admin.dat is missing, so an existing admin account is never
        // overwritten.
        file = new File(usersDir, "admin.dat");
        if (!file.exists()){
            try{
                file.createNewFile();
                FileWriter fw = new FileWriter(usersDir + "admin.dat");
                String pass="admin";
                // The stored value is a fixed default password with a suffix appended, hashed by
                // Md5.getMD5ofStr. The file gets a "3|" prefix in front of that hash.
                pass=pass+"admin".substring(2);
                Md5 md=new Md5();
                pass=md.getMD5ofStr(pass);

                fw.write("3"+"|"+pass);
                fw.close();
            }catch(IOException e){

            }

        }

        // Default profile and text-style record for the admin user, built as a DOM tree and
        // written out by saveDocument.
        file = new File(dataDir+ "userInfos/", "admin.xml");
        if (!file.exists()){
            try{
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document xmlDoc = builder.newDocument();
                Element elRoot=xmlDoc.createElement("user");
                xmlDoc.appendChild(elRoot);

                Element elProfile=xmlDoc.createElement("profile");
                elProfile.setAttribute("icon","e1");
                elProfile.setAttribute("male","");
                elProfile.setAttribute("nick","admin");
                elRoot.appendChild(elProfile);

                Element elFancy=xmlDoc.createElement("fancy");
                elFancy.setAttribute("b","0");
                elFancy.setAttribute("i","0");
                elFancy.setAttribute("u","0");
                elFancy.setAttribute("color","0");
                elRoot.appendChild(elFancy);

                saveDocument(xmlDoc,dataDir+ "userInfos/" + "admin.xml");


            }catch(Exception e){
            }

        }


        // On first run the defaults are written, but they are not read back. As a result, banList,
        // banIpList and filterWords stay null in memory until the next start parses the saved
        // file.
        file = new File(configPath);
        if (!file.exists()){
            saveSettings();
        }else{
            parseURI(configPath);
        }

        file = new File(roomsDir+roomListFileName);
        if (!file.exists()){
            try{
                file.createNewFile();
            }catch(Exception e){

            }

        }else{
            // Rooms are loaded only after the config, so every loaded room gets its ID from the
            // current value of nextRoomId.
            getRooms();
        }

        return true;
    }

    //一维数组转换为字符串，同时以逗号“,”分隔
    private static String joinArray(String[] ary){
        // Joins the elements with commas, with no leading or trailing comma. For example,
        // {"a","b","c"} gives "a,b,c" and an empty array gives "". A null array throws.
        String jstr="";

        for(int i=0;i<ary.length;i++){
            if(i==0){
                jstr=ary[0];
            }else{
                jstr+=","+ary[i];
            }
        }
        return jstr;
    }


    //将当前设置写入config.xml
    private void saveSettings(){
        // Rebuilds config.xml from scratch out of the current field values, so it replaces the
        // whole file, including any manual edits. Failures are swallowed, and callers cannot tell
        // that the save failed.
        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document xmlDoc = builder.newDocument();
            Element elSetting;
            Element elTemp;
            CDATASection cdatTemp;

            elSetting=xmlDoc.createElement("setting");
            xmlDoc.appendChild(elSetting);

            elTemp=xmlDoc.createElement("banList");
            // A null banList writes a fixed placeholder word instead of an empty section. On the
            // next parseURI, that word reads back as a one-element ban list.
            if(this.banList==null){
                cdatTemp=xmlDoc.createCDATASection("fuck");
            }else{
                cdatTemp=xmlDoc.createCDATASection(joinArray(this.banList));
            }
            elTemp.appendChild(cdatTemp);
            elSetting.appendChild(elTemp);

            elTemp=xmlDoc.createElement("banIP");
            // A null IP list writes an empty CDATA section. parseURI only reads the element when
            // it has a child node.
            if(this.banIpList==null){
                cdatTemp=xmlDoc.createCDATASection("");
            }else{
                cdatTemp=xmlDoc.createCDATASection(joinArray(this.banIpList));
            }
            elTemp.appendChild(cdatTemp);
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("filterWords");
            // The placeholder word is written first and replaced only when filterWords is set, so
            // a null list saves the same word as the ban list default.
            cdatTemp=xmlDoc.createCDATASection("fuck");
            if(this.filterWords!=null){
                cdatTemp=xmlDoc.createCDATASection(joinArray(this.filterWords));;
            }
            elTemp.appendChild(cdatTemp);
            elSetting.appendChild(elTemp);

            elTemp=xmlDoc.createElement("AllowPrivate");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.AllowPrivate)));
            elSetting.appendChild(elTemp);

            elTemp=xmlDoc.createElement("AllowPaper");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.AllowPaper)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("AllowRegister");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.AllowRegister)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("AllowGuestLogin");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.AllowGuestLogin)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("AllowOwnerKick");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.AllowOwnerKick)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("AllowOwnerModifyRoom");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.AllowOwnerModifyRoom)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("SavePublicMsg");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.SavePublicMsg)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("SavePrivateMsg");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.SavePrivateMsg)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("AllowRename");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(this.AllowRename)));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("timeZone");
            // With a null time zone the element is written empty. parseURI then leaves the
            // timeZone field at its current value.
            if(this.timeZone!=null){
                elTemp.appendChild(xmlDoc.createCDATASection(this.timeZone));
            }
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("database");
            elTemp.appendChild(xmlDoc.createTextNode(this.database));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("gatewayURL");
            elTemp.appendChild(xmlDoc.createTextNode(this.gatewayURL));
            elSetting.appendChild(elTemp);


            elTemp=xmlDoc.createElement("classPath");
            elTemp.appendChild(xmlDoc.createTextNode(this.classPath));
            elSetting.appendChild(elTemp);


            // saveDocument returns a boolean, but saveSettings discards it.
            saveDocument(xmlDoc,configPath);

        }catch(Exception e){

        }
    }

    //按用户名（忽略大小写的子串匹配）或IP判断是否被禁止
    public boolean isBanned(String name, String ip){

        // Name matching is a case-insensitive substring test. With banList {"spam"}, the name
        // "SpamBot" lowercases to "spambot", which contains "spam", so it is banned. Empty
        // entries, such as the one from splitting an empty string, are skipped so that they do not
        // ban everyone.
        if(this.banList!=null&&this.banList.length>0&&name!=null){
            name=name.toLowerCase();
            int length=banList.length;
            for(int i=0;i<length;i++){
                if(this.banList[i].length()>0&&name.indexOf(this.banList[i].toLowerCase())!=-1){
                    return true;
                }
            }
        }

        // IP matching is exact string equality, with no ranges or prefixes. The name check runs
        // first, so either match alone is enough.
        if(this.banIpList!=null&&this.banIpList.length>0&&ip!=null){
            int length=banIpList.length;
            for(int i=0;i<length;i++){
                if(ip.equals(this.banIpList[i])){
                    return true;
                }
            }
        }


        return false;
    }

    //对公众消息采用的是过滤而非拒绝策略
    public String filterMsg(String msg){

        //含有“[”的过滤词在正则中有特定含义，跳过不作过滤
        if(this.filterWords!=null&&this.filterWords.length>=1&&msg!=null){
            // Each word is replaced wherever it occurs, ignoring case, by asterisks of the same
            // length. With the word "bad", the message "BAD day" becomes "*** day". An empty word
            // changes nothing, since its empty matches are replaced by an empty string.
            int length=filterWords.length;

            for(int i=0;i<length;i++){
                String word=filterWords[i];
                // Pattern.quote already escapes regex characters. Even so, any word that contains
                // "[" is skipped and left unfiltered.
                if(word.indexOf("[")==-1){
                    int wl=word.length();
                    String replace="";
                    for(int j=0;j<wl;j++){
                        replace+="*";
                    }
                    // The words are applied in list order, and each pass runs on the output of the
                    // one before it.
                    Pattern p = Pattern.compile(Pattern.quote(word),Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(msg);
                    msg=m.replaceAll(replace);

                }


            }

        }
        return msg;
    }

    //增加一条公告
    public boolean addNews(String news){
        // Only the in-memory list changes, so added news is lost on restart.
        if(news==null||news.equals("")){
            return false;
        }

        this.news.add(news);
        return true;
    }

    //移除某一条公告
    public boolean removeNews(String news){
        // Removes only the first entry equal to the given text, and returns false when nothing
        // matches. The loop returns right after the remove, so the cached length is never read
        // after the list has shrunk.
        int length=this.news.size();
        for(int i=0;i<length;i++){
            if(((String)this.news.get(i)).equals(news)){
                this.news.remove(i);
                return true;
            }
        }
        return false;
    }


    public boolean removeNews(int index){
        int length=this.news.size();
        // An index outside 0..size-1 is rejected with false instead of throwing.
        if(index<length&&index>=0){
            this.news.remove(index);
            return true;
        }
        return false;
    }


    //更新config.xml中与banlist有关的属性值，如果修改失败，则返回false
    public boolean updateBanList(String banList){
        // Reads config.xml, rewrites only the banList element and saves the file. The in-memory
        // list is replaced only after the save succeeds, so a failed write leaves the current ban
        // rules in place.
        try{
            File file = new File(configPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            Document xmlDoc=builder.parse(file);
            // Splitting here means the field receives exactly the text that was saved. For
            // example, "a,b" becomes {"a","b"}, and "" becomes {""}, which isBanned then ignores.
            String[] temp=banList.split(",");

            NodeList nl;
            Element el;
            Node textNode;

            nl=xmlDoc.getElementsByTagName("banList");
            // If the file has no banList element, item(0) is null and the exception that follows
            // makes the method return false.
            el=(Element)nl.item(0);
            textNode=el.getFirstChild();

            // An empty element gets a new CDATA section. Otherwise the value of the existing first
            // child is overwritten in place.
            if(textNode==null){
                el.appendChild(xmlDoc.createCDATASection(banList));
            }else{
                textNode.setNodeValue(banList);
            }

            // Checked before the field is assigned, so memory never runs ahead of the file.
            if(!saveDocument(xmlDoc,configPath)) return false;

            this.banList=temp;

            return true;

        }catch(Exception e){
            return false;
        }


    }

    //更新config.xml中与banIP有关的属性值，如果修改失败，则返回false
    public boolean updateBanIp(String banIP){
        // Same steps as updateBanList, applied to the banIP element and to banIpList.
        try{
            File file = new File(configPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            Document xmlDoc=builder.parse(file);
            String[] temp=banIP.split(",");

            NodeList nl;
            Element el;
            Node textNode;

            nl=xmlDoc.getElementsByTagName("banIP");
            el=(Element)nl.item(0);
            textNode=el.getFirstChild();

            if(textNode==null){
                el.appendChild(xmlDoc.createCDATASection(banIP));
            }else{
                textNode.setNodeValue(banIP);
            }
            if(!saveDocument(xmlDoc,configPath)) return false;

            this.banIpList=temp;

            return true;

        }catch(Exception e){
            return false;
        }

    }

    //更新config.xml中与filterwords有关的属性值，如果修改失败，则返回false
    public boolean updateFilterWords(String filterWords){
        // Same steps as updateBanList, applied to the filterWords element and to the filterWords
        // field. Words are not validated, so entries containing "[" are saved but filterMsg skips
        // them.
        try{
            File file = new File(configPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            Document xmlDoc=builder.parse(file);
            String[] temp=filterWords.split(",");

            NodeList nl;
            Element el;
            Node textNode;

            nl=xmlDoc.getElementsByTagName("filterWords");
            el=(Element)nl.item(0);
            textNode=el.getFirstChild();

            if(textNode==null){
                el.appendChild(xmlDoc.createCDATASection(filterWords));
            }else{
                textNode.setNodeValue(filterWords);
            }
            if(!saveDocument(xmlDoc,configPath)) return false;

            this.filterWords=temp;

            return true;

        }catch(Exception e){
            return false;
        }

    }

    //更新config.xml中相应的内容
    public boolean updateConfig(Map config){

        // Only the keys present in the map are applied, and all other settings keep their values.
        // The map uses the key names remoteURL and remoteCLASSPATH, which saveSettings writes as
        // gatewayURL and classPath.
        if(config==null) return false;

        // Each flag is set by comparing the value's toString with "true". Boolean.TRUE and the
        // string "true" therefore both give true, while "TRUE" or "1" give false.
        if(config.containsKey("AllowGuestLogin")) this.AllowGuestLogin=config.get("AllowGuestLogin").toString().equals("true");
        if(config.containsKey("AllowOwnerKick")) this.AllowOwnerKick=config.get("AllowOwnerKick").toString().equals("true");
        if(config.containsKey("AllowOwnerModifyRoom")) this.AllowOwnerModifyRoom=config.get("AllowOwnerModifyRoom").toString().equals("true");
        if(config.containsKey("AllowPrivate")) this.AllowPrivate=config.get("AllowPrivate").toString().equals("true");
        if(config.containsKey("AllowRegister")) this.AllowRegister=config.get("AllowRegister").toString().equals("true");
        if(config.containsKey("AllowPaper")) this.AllowPaper=config.get("AllowPaper").toString().equals("true");
        if(config.containsKey("SavePrivateMsg")) this.SavePrivateMsg=config.get("SavePrivateMsg").toString().equals("true");
        if(config.containsKey("SavePublicMsg")) this.SavePublicMsg=config.get("SavePublicMsg").toString().equals("true");
        if(config.containsKey("AllowRename")) this.AllowRename=config.get("AllowRename").toString().equals("true");
        if(config.containsKey("timeZone")) this.timeZone=config.get("timeZone").toString();
        if(config.containsKey("database")){
            this.database=config.get("database").toString();

            // Picking any store other than "file" forces AllowRename off, which overrides an
            // AllowRename value sent in the same map.
            if(!this.database.equals("file")){
                this.AllowRename=false;
            }

        }
        if(config.containsKey("remoteURL")) this.gatewayURL=config.get("remoteURL").toString();
        if(config.containsKey("remoteCLASSPATH")) this.classPath=config.get("remoteCLASSPATH").toString();

        // Writes the whole settings file, so the ban and filter lists are saved with their current
        // values too. The method returns true even when the write fails, because saveSettings
        // reports nothing.
        saveSettings();

        return true;
    }

    //将document保存进入xml文件中
    private static boolean saveDocument(Document doc,String docPath){
        // Serializes the DOM to the given path as indented UTF-8, replacing any existing file. Any
        // exception returns false.
        try{
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer=factory.newTransformer();
            transformer.setOutputProperty("encoding","utf-8");
            transformer.setOutputProperty("indent","yes");

            FileOutputStream fout = new FileOutputStream(docPath);
            Source src = new DOMSource(doc);
            Result rlt = new StreamResult(fout);
            transformer.transform(src,rlt);
            fout.close();

            return true;
        }catch(Exception e){
            return false;
        }
    }

    //获取所有的房间信息
    public void getRooms(){
        // Loads the room list file and registers each room named in it. Errors are swallowed, so a
        // missing or unreadable list simply yields no rooms.
        try{
            FileReader fr=new FileReader(roomsDir+roomListFileName);
            BufferedReader br=new BufferedReader(fr);
            String tempStr="";
            String line;
            while((line=br.readLine())!=null){
                // The lines are joined with no separator, so entries must be divided by "|" and
                // not by line breaks.
                tempStr+=""+line;
            }
            br.close();
            // Text of zero or one character is treated as empty, and roomListText then stays null.
            if(tempStr.length()>1){
                roomListText=tempStr;
                // The "|" is escaped because String.split takes a regex. For example,
                // "1.xml|3.xml" gives two files, which are loaded in list order as IDs 1 and 2.
                String[] rooms=tempStr.split("\\|");
                for(int i=0;i<rooms.length;i++){
                    if(!rooms[i].equals("")&&rooms[i]!=null){
                        getRoom(rooms[i]);
                    }
                }
            }

        }catch(Exception e){
        }

    }


    //根据roomFile，获取相应的房间信息
    private void getRoom(String roomFile){
        // Parses one room file into a new Room and stores it under the next ID. Any parse error,
        // including a bad max value, prints the stack trace and skips the room; nextRoomId does
        // not advance.
        try{
            String path = roomsDir + roomFile;
            File file = new File(path);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(file);

            currentRoom=new Room();

            NodeList nodeList;

            String value=null;
            nodeList=document.getElementsByTagName("title");
            if(nodeList.getLength()>0){
                // Unlike the later fields, title and tip are read without checking that a child
                // node exists.
                value=nodeList.item(0).getFirstChild().getNodeValue();
                currentRoom.setTitle(value);
            }

            nodeList=document.getElementsByTagName("tip");
            if(nodeList.getLength()>0){
                value=nodeList.item(0).getFirstChild().getNodeValue();
                currentRoom.setTip(value);
            }

            nodeList=document.getElementsByTagName("welcome");
            if(nodeList.getLength()>0){
                if(nodeList.item(0).getFirstChild()!=null){
                    value=nodeList.item(0).getFirstChild().getNodeValue();
                    currentRoom.setWelcome(value);
                }
            }

            nodeList=document.getElementsByTagName("max");
            if(nodeList.getLength()>0){
                if(nodeList.item(0).getFirstChild()!=null){
                    value=nodeList.item(0).getFirstChild().getNodeValue();
                    // new Integer throws on text that is not numeric, and the whole room is then
                    // skipped.
                    currentRoom.setMax(new Integer(value));
                }
            }

            nodeList=document.getElementsByTagName("owner");
            if(nodeList.getLength()>0){
                if(nodeList.item(0).getFirstChild()!=null){
                    value=nodeList.item(0).getFirstChild().getNodeValue();
                    currentRoom.setOwner(value);
                }
            }


            nodeList=document.getElementsByTagName("password");
            if(nodeList.getLength()>0){
                if(nodeList.item(0).getFirstChild()!=null){
                    value=nodeList.item(0).getFirstChild().getNodeValue();
                    currentRoom.setPass(value);
                }
            }

            nodeList=document.getElementsByTagName("member-only");
            if(nodeList.getLength()>0){
                if(nodeList.item(0).getFirstChild()!=null){
                    value=nodeList.item(0).getFirstChild().getNodeValue();
                    currentRoom.setMemberOnly(value);
                }
            }



            // The ID comes from the counter and not from the file name. After the list
            // "1.xml|3.xml", the file 3.xml holds room ID 2.
            currentRoom.setRoomID(Integer.toString(nextRoomId));
            currentRoom.setFile(roomFile);
            AllRooms.put(Integer.toString(nextRoomId),currentRoom);
            currentRoom=null;
            nextRoomId++;

        }catch(Exception e){
            // No exception leaves this method, so one bad room file does not stop the loading of
            // the rooms after it.
            e.printStackTrace();
        }

    }

    //增加新的房间
    public int addRoom(String title,String tip,String welcome,int max,String owner,String pass,String memberOnly){

        // title, tip and owner must be non-empty, or -1 is returned. A max outside 1..100 becomes
        // 100, so 0 and 150 both give 100. A null title, tip or owner throws.
        if(!title.equals("")&&!tip.equals("")&&!owner.equals("")){
            if(max<1||max>100) max=100;
        }else{
            return -1;
        }

        currentRoom=new Room();
        currentRoom.setTitle(title);
        currentRoom.setTip(tip);
        currentRoom.setOwner(owner);
        currentRoom.setMax(max);
        currentRoom.setPass(pass);
        currentRoom.setMemberOnly(memberOnly);
        currentRoom.setWelcome(welcome);

        //跳过已存在房间文件的编号
        while(nextRoomId>0&&new File(roomsDir+nextRoomId+".xml").exists()){
            // For example, after loading "1.xml|3.xml" the counter is 3. Because 3.xml exists it
            // moves to 4, and the new room is written to 4.xml with ID 4. The nextRoomId>0 guard
            // ends the loop if the counter wraps past Integer.MAX_VALUE.
            nextRoomId++;
        }

        //将房间信息生成xml文档，并保存
        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            Document xmlDoc=builder.newDocument();

            Element elRoom=xmlDoc.createElement("room");
            xmlDoc.appendChild(elRoom);

            Element elTemp=xmlDoc.createElement("title");
            elTemp.appendChild(xmlDoc.createCDATASection(title));
            elRoom.appendChild(elTemp);

            elTemp=xmlDoc.createElement("tip");
            elTemp.appendChild(xmlDoc.createCDATASection(tip));
            elRoom.appendChild(elTemp);

            elTemp=xmlDoc.createElement("welcome");
            elTemp.appendChild(xmlDoc.createCDATASection(welcome));
            elRoom.appendChild(elTemp);

            elTemp=xmlDoc.createElement("max");
            elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(max)));
            elRoom.appendChild(elTemp);

            elTemp=xmlDoc.createElement("owner");
            elTemp.appendChild(xmlDoc.createCDATASection(owner));
            elRoom.appendChild(elTemp);

            elTemp=xmlDoc.createElement("password");
            elTemp.appendChild(xmlDoc.createTextNode(pass));
            elRoom.appendChild(elTemp);

            elTemp=xmlDoc.createElement("member-only");
            elTemp.appendChild(xmlDoc.createTextNode(memberOnly));
            elRoom.appendChild(elTemp);


            // The file name and the room ID both use this same counter value, so a newly added
            // room's ID matches its file number.
            saveDocument(xmlDoc,roomsDir+nextRoomId+".xml");

            currentRoom.setFile(nextRoomId+".xml");
            currentRoom.setRoomID(Integer.toString(nextRoomId));


            AllRooms.put(Integer.toString(nextRoomId),currentRoom);

            int roomId=nextRoomId;

            currentRoom=null;


            // A "|" is added only when the text is non-empty and does not already end with one, so
            // "1.xml" becomes "1.xml|4.xml".
            if(roomListText==null||roomListText.equals("")){
                roomListText=nextRoomId+".xml";
            }else{
                if(roomListText.endsWith("|")){
                    roomListText+=""+nextRoomId+".xml";
                }else{
                    roomListText+="|"+nextRoomId+".xml";
                }

            }

            // The whole list file is rewritten from roomListText, not appended to.
            FileWriter fw = new FileWriter(roomsDir+roomListFileName);
            fw.write(roomListText);
            fw.close();


            // The counter is advanced only after the writes succeed. An exception above returns -1
            // and leaves it unchanged.
            nextRoomId++;

            return roomId;

        }catch(Exception e){
            return -1;
        }

    }

    //更新房间信息
    public boolean updateRoom(String roomID,String title,String welcome,String tip,int max,String owner,String pass,String memberOnly){

        // Uses the same validation and clamping of max as addRoom. Note that the argument order is
        // different: welcome comes before tip here.
        if(!title.equals("")&&!tip.equals("")&&!owner.equals("")){
            if(max<1||max>100) max=100;
        }else{
            return false;
        }

        // The room must be known in memory and its file must still exist, or false is returned and
        // nothing changes.
        Room room=(Room)AllRooms.get(roomID);

        if(room==null){
            return false;
        }else{
            String docPath=roomsDir+room.getFile();

            File file=new  File(docPath);

            // The file is rebuilt from the arguments alone, so every field has to be supplied,
            // including the ones that did not change.
            if(!file.exists()){
                return false;
            }else{
                try{
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder=factory.newDocumentBuilder();
                    Document xmlDoc=builder.newDocument();

                    Element elRoom=xmlDoc.createElement("room");
                    xmlDoc.appendChild(elRoom);

                    Element elTemp=xmlDoc.createElement("title");
                    elTemp.appendChild(xmlDoc.createCDATASection(title));
                    elRoom.appendChild(elTemp);

                    elTemp=xmlDoc.createElement("tip");
                    elTemp.appendChild(xmlDoc.createCDATASection(tip));
                    elRoom.appendChild(elTemp);

                    elTemp=xmlDoc.createElement("welcome");
                    elTemp.appendChild(xmlDoc.createCDATASection(welcome));
                    elRoom.appendChild(elTemp);

                    elTemp=xmlDoc.createElement("max");
                    elTemp.appendChild(xmlDoc.createTextNode(String.valueOf(max)));
                    elRoom.appendChild(elTemp);

                    elTemp=xmlDoc.createElement("owner");
                    elTemp.appendChild(xmlDoc.createCDATASection(owner));
                    elRoom.appendChild(elTemp);

                    elTemp=xmlDoc.createElement("password");
                    elTemp.appendChild(xmlDoc.createTextNode(pass));
                    elRoom.appendChild(elTemp);

                    elTemp=xmlDoc.createElement("member-only");
                    elTemp.appendChild(xmlDoc.createTextNode(memberOnly));
                    elRoom.appendChild(elTemp);

                    // The Room object is updated after the file write is attempted. The save
                    // result is not checked.
                    saveDocument(xmlDoc,docPath);


                    // The same Room object is changed in place, so any holder of that reference
                    // sees the new values at once.
                    room.setTitle(title);
                    room.setTip(tip);
                    room.setWelcome(welcome);
                    room.setOwner(owner);
                    room.setMax(max);
                    room.setPass(pass);
                    room.setMemberOnly(memberOnly);
                    room.setRoomID(roomID);

                    AllRooms.put(roomID,room);

                    return true;

                }catch(Exception e){
                    return false;
                }
            }
        }

    }

    //根据ID查找房间信息
    public Room findRoom(String roomID){
        // Returns the Room stored under the ID, or null when the ID is unknown.
        Room room;
        if((room=(Room)AllRooms.get(roomID))!=null){
            return room;
        }
        return null;

    }

    //按full参数获取所有房间的信息
    public ArrayList getAllRoom(boolean full){
        // Collects Room.getRoomInfo(full) for each stored room. The order follows HashMap
        // iteration, so it is not sorted by ID.
        ArrayList roomList=new ArrayList();

        Iterator iter=this.AllRooms.entrySet().iterator();
        Map.Entry entry;
        String key;
        Room room;
        Map temp = null;
        // Each entry is looked up again by its key, and null values are skipped.
        while((iter.hasNext())){
            entry=(Map.Entry)iter.next();
            key=(String)entry.getKey();
            if((room=(Room)AllRooms.get(key))!=null){
                temp=room.getRoomInfo(full);
                roomList.add(temp);

            }
        }

        return roomList;
    }

    //删除某一房间，要记得删除相应的房间配置文件
    public boolean removeRoom(String roomID){
        // Deletes the room file if it is present, drops the room from the map and cuts its name
        // from the list text. The method returns true for any known ID, even when the list file
        // cannot be rewritten.
        Room room;
        if((room=(Room)AllRooms.get(roomID))!=null){
            String roomFile = room.getFile();
            File file;
            if((file=new File(roomsDir+roomFile)).exists()){
                file.delete();
            }

            AllRooms.remove(roomID);
            // The position decides which separator gets removed: the trailing one when the name is
            // first in the list, or the leading one otherwise.
            int index=roomListText.indexOf(roomFile);
            if(index==0){
                // With "1.xml|2.xml|3.xml", removing "1.xml" leaves "2.xml|3.xml". Pattern.quote
                // stops the "." in the name from matching any character.
                roomListText=roomListText.replaceFirst(Pattern.quote(roomFile)+"[|]?","");
            }else{
                // With "1.xml|2.xml|3.xml", removing "2.xml" matches "|2.xml", which is followed
                // by "|", and leaves "1.xml|3.xml". The lookahead keeps the following separator in
                // place.
                roomListText=roomListText.replaceFirst("[|]"+Pattern.quote(roomFile)+"(?=[|]|$)","");
            }

            try{
                // The list file is rewritten from the updated text. Write errors are ignored.
                FileWriter fw = new FileWriter(roomsDir+roomListFileName);
                fw.write(roomListText);
                fw.close();
            }catch(Exception e){
            }


            return true;
        }

        return false;
    }

    //判断user是否为roomid号房间的所有者
    public boolean isRoomOwner(String roomID,String user){
        // Unknown room IDs return false. Known ones delegate to Room.isOwner.
        Room room = null;
        if((room=(Room)AllRooms.get(roomID))!=null){
            return room.isOwner(user);
        }

        return false;

    }

    /**
     * 1.如果存在config.xml，并且config.xml中的属性没有相应的NODE元素，也会设置为默认值
     */
    public void parseURI(String uri){
        // Overwrites only the fields whose element exists and has a first child. Lists are split
        // on commas. Flags use Boolean.valueOf, so "true" in any case gives true and any other
        // text gives false.
        try{
            File file = new File(uri);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            Document xmlDoc=builder.parse(file);

            NodeList nl;

            nl=xmlDoc.getElementsByTagName("banList");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    // Only the first matching element is read, and any later duplicates are
                    // ignored.
                    this.banList=nl.item(0).getFirstChild().getNodeValue().split(",");
                }
            }

            nl=xmlDoc.getElementsByTagName("banIP");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.banIpList=nl.item(0).getFirstChild().getNodeValue().split(",");
                }
            }

            nl=xmlDoc.getElementsByTagName("filterWords");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.filterWords=nl.item(0).getFirstChild().getNodeValue().split(",");
                }
            }

            nl=xmlDoc.getElementsByTagName("AllowPrivate");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.AllowPrivate=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("AllowPaper");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.AllowPaper=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("AllowRegister");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.AllowRegister=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("AllowGuestLogin");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.AllowGuestLogin=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("AllowOwnerKick");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.AllowOwnerKick=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("AllowOwnerModifyRoom");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.AllowOwnerModifyRoom=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("SavePublicMsg");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.SavePublicMsg=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("SavePrivateMsg");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.SavePrivateMsg=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("AllowRename");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.AllowRename=Boolean.valueOf(nl.item(0).getFirstChild().getNodeValue()).booleanValue()==true;
                }
            }

            nl=xmlDoc.getElementsByTagName("timeZone");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.timeZone=nl.item(0).getFirstChild().getNodeValue();
                }
            }

            nl=xmlDoc.getElementsByTagName("database");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.database=nl.item(0).getFirstChild().getNodeValue();
                }
            }

            nl=xmlDoc.getElementsByTagName("gatewayURL");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.gatewayURL=nl.item(0).getFirstChild().getNodeValue();
                }
            }

            nl=xmlDoc.getElementsByTagName("classPath");
            if(nl.getLength()>0){
                if(nl.item(0).getFirstChild()!=null){
                    this.classPath=nl.item(0).getFirstChild().getNodeValue();
                }
            }



        }catch(Exception e){
            e.printStackTrace();
            //解析失败时保留已有的默认值，parseURI只是对被初始化的值进行覆盖或者设置
        }
    }


    /**
     * Returns false when public logging is off. Otherwise the message goes to the remote gateway,
     * or is appended to that room's daily XML log under messagesDir.
     */
    public boolean savePublicMsg(String userName,String ip,String roomID,String content,String msgDate){
        if(SavePublicMsg){
            boolean flag=false;

            // A leading "#" is stripped, so "#12" and "12" log to the same place. An empty roomID
            // throws at substring.
            if(roomID.substring(0,1).equals("#")) roomID=roomID.substring(1);

            // The remote path calls saveChatLog on the configured class with (roomID, ip,
            // userName, content). It returns true without checking the outcome of that call.
            if(!database.equalsIgnoreCase("file")){
                RemotingClient client=new RemotingClient(gatewayURL);
                client.invokeMethod(classPath+".saveChatLog",new Object[]{roomID,ip,userName,content});
                return true;
            }else{

                // The date text from DateUtil for the configured time zone names the log file, so
                // each room gets one file per date.
                String date=DateUtil.getDate(timeZone);

                try{
                    File dir=new File(messagesDir+roomID+"/");
                    // Rejects any roomID that would resolve outside messagesDir, such as
                    // "../users". An empty roomID is rejected too, because the directory then
                    // equals the base directory and lacks the trailing separator.
                    if(!isInsideDir(messagesDir,dir)) return false;
                    if(!dir.exists()) dir.mkdir();

                    File file=new File(messagesDir+roomID+"/"+date+".xml");

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder=factory.newDocumentBuilder();

                    Document xmlDoc=null;

                    // A new file starts with an empty logs root. An existing file is parsed and
                    // then appended to in memory.
                    if(!file.exists()){
                        xmlDoc=builder.newDocument();
                        Element elRoot=xmlDoc.createElement("logs");
                        xmlDoc.appendChild(elRoot);
                    }else{
                        xmlDoc=builder.parse(file);
                    }

                    Element elRoot=xmlDoc.getDocumentElement();
                    Element elLog=xmlDoc.createElement("log");
                    elLog.appendChild(xmlDoc.createCDATASection("["+msgDate+"]"+" : " + userName + " ["+ip+"] :"+content));

                    elRoot.appendChild(elLog);

                    // flag stays false if any step above threw, so the caller sees false only in
                    // file mode.
                    flag=saveDocument(xmlDoc,messagesDir+roomID+"/"+date+".xml");

                }catch(Exception e){
                }

            }
            return flag;
        }
        return false;
    }

    //判断target是否位于baseDir目录之内
    private static boolean isInsideDir(String baseDir,File target){
        try{
            // Both paths are made canonical, so "..", "." and symbolic links are resolved before
            // the comparison. The separator is appended so that a sibling such as "messagesX" does
            // not pass as a prefix match.
            String base=new File(baseDir).getCanonicalPath()+File.separator;
            return target.getCanonicalPath().startsWith(base);
        }catch(IOException e){
            return false;
        }
    }

    /**
     * Follows the same flow as savePublicMsg, but all private messages share one daily file under
     * messages/private/ and the roomID is not checked. The remote call passes msgTo where
     * savePublicMsg passes the room ID.
     */
    public boolean savePrivateMsg(String userName,String ip,String msgTo, String content, String msgDate){
        if(SavePrivateMsg){
            boolean flag=false;

            if(!database.equalsIgnoreCase("file")){
                RemotingClient client=new RemotingClient(gatewayURL);
                // Returns true as soon as the call is issued, whatever the gateway does.
                client.invokeMethod(classPath+".saveChatLog",new Object[]{msgTo,ip,userName,content});
                return true;
            }else{

                String date=DateUtil.getDate(timeZone);

                try{
                    // The private folder is fixed and the file name comes only from the date, so
                    // no caller input reaches this path.
                    File dir=new File(messagesDir+"private/");
                    if(!dir.exists()) dir.mkdir();

                    File file=new File(messagesDir+"private/"+date+".xml");

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder=factory.newDocumentBuilder();

                    Document xmlDoc=null;

                    if(!file.exists()){
                        xmlDoc=builder.newDocument();
                        Element elRoot=xmlDoc.createElement("logs");
                        xmlDoc.appendChild(elRoot);
                    }else{
                        xmlDoc=builder.parse(file);
                    }

                    Element elRoot=xmlDoc.getDocumentElement();
                    Element elLog=xmlDoc.createElement("log");
                    elLog.appendChild(xmlDoc.createCDATASection("["+msgDate+"]"+" : " + userName + " ["+ip+"] to "+msgTo+":"+content));

                    elRoot.appendChild(elLog);

                    flag=saveDocument(xmlDoc,messagesDir+"private/"+date+".xml");

                }catch(Exception e){
                }

            }
            return flag;
        }
        return false;
    }

}
