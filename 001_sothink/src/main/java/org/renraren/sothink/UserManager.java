/*
 * Stores registered accounts as files: users/NAME.dat holds the level code and password hash, and
 * userInfos/NAME.xml holds the profile (nick, icon, male) and text styling (b, i, u, color). Each
 * public method, before touching any file, checks through isInside that the generated file name
 * resolves directly inside the expected directory. addUser writes both files; checkLogin and
 * changePassword compare the hash in the .dat file; getUserInfo and updateUserInfo read and
 * rewrite the XML; checkRegUser and deleteRegUser look up and remove files. A missing file, wrong
 * password or I/O error comes back as false or null.
 */
package org.renraren.sothink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renraren.sothink.utils.Md5;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserManager {
	private String userDir;
    private String infoDir;

	protected static Log log = LogFactory.getLog(UserManager.class.getName());
	private Md5 md5 = new Md5();

	/**
	 * The path is concatenated as is, so it needs a trailing separator: "/data/" gives
	 * "/data/users/", while "/data" would give "/datausers/".
	 */
	public UserManager(String path) {
		this.userDir = path + "users/";
		this.infoDir = path + "userInfos/";
	}
	
	public boolean addUser(String username, String level, String password, String avatar, String male) {
		if (username == null) {
			return false;
		}
		// Both target files must sit directly in their directories, and checkRegUser rejects the
		// name if any case variant is already registered.
		if(!isInside(this.userDir, username + ".dat") || !isInside(this.infoDir, username + ".xml")){
			return false;
		}
		if(this.checkRegUser(username)){
			return false;
		}
		String userDat = username + ".dat";
		String tmpPass;
		//写入登陆详细资料
		try{
			//创建用户数据
			if (password == null) {
				return false;
			}
			File newUser = new File(this.userDir, userDat);
			newUser.createNewFile();
			FileWriter fw = new FileWriter(this.userDir + userDat);
			// The hashed input is the password followed by the username from its third character
			// on. User "alice" with password "pw" hashes "pwice", and names of two characters or
			// fewer add nothing.
			tmpPass = password + username.substring(Math.min(2, username.length()));
			if(level == null){
				level = "0";
			}
			// The .dat file holds a single record "level|hash"; a missing level is stored as "0",
			// which checkLogin later reports as "member".
			fw.write(level + "|" + md5.getMD5ofStr(tmpPass));
			fw.close();
		}
		catch(IOException ex)
		{
			return false;
		}
		
		String userXml = username + ".xml";
		//写入可视化信息
		try{
			if (tmpPass == null) {
				return false;
			}
			// A new profile gets icon "e1", an empty male value, the username as nick, and all
			// styling flags set to "0".
			if (avatar == null) {
				avatar = "e1";
			}
			if (male == null) {
				male = "";
			}
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document xmlUser = builder.newDocument();
			
			Element user = xmlUser.createElement("user");
			xmlUser.appendChild(user);
			Element profile = xmlUser.createElement("profile");
			profile.setAttribute("icon", avatar);
			profile.setAttribute("male", male);
			profile.setAttribute("nick", username);
			user.appendChild(profile);
			Element fancy = xmlUser.createElement("fancy");
			fancy.setAttribute("b", "0");
			fancy.setAttribute("i", "0");
			fancy.setAttribute("u", "0");
			fancy.setAttribute("color", "0");
			user.appendChild(fancy);
			saveDocument(xmlUser, this.infoDir + userXml);
	    }
	    catch (Exception e) {
	        return false;
	    }
		
		return true;
	}
	
	public Map getUserInfo(String username){
	    String path = this.infoDir + username + ".xml";
	    // Returns null for a name outside the directory, a missing file, or any parse or lookup
	    // failure.
	    if(!isInside(this.infoDir, username + ".xml")){
			return null;
	    }
	    Map userInfo = new HashMap();
		try {
			//读取配置
		    File usersFile = new File(path);
		    if(!usersFile.exists()){
				return null;
		    }
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // This parser feature makes any document with a DOCTYPE fail to parse, and the catch
		    // then turns that into null.
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document usersDoc = builder.parse(usersFile);
		    NodeList profiles = usersDoc.getElementsByTagName("profile");
		    // Only the first profile and fancy elements are read; if either is missing, the
		    // resulting exception is caught and null is returned. XML attributes b, i and u are
		    // exposed as bold, italic and underline.
		    Element profile = (Element) profiles.item(0);
		    userInfo.put("nick", profile.getAttribute("nick"));
		    userInfo.put("avatar", profile.getAttribute("icon"));
		    userInfo.put("male", profile.getAttribute("male"));
		    NodeList fancys = usersDoc.getElementsByTagName("fancy");
		    Element fancy = (Element) fancys.item(0);
		    userInfo.put("bold", fancy.getAttribute("b"));
		    userInfo.put("italic", fancy.getAttribute("i"));
		    userInfo.put("underline", fancy.getAttribute("u"));
		    userInfo.put("color", fancy.getAttribute("color"));
		}
		catch (Exception e) {
			return null;
		}
	    return userInfo;
	}
	
	private static boolean isInside(String dir, String name) {
		try {
			// Compares canonical paths, so "..", symbolic links and subdirectory parts are
			// resolved first. "x.dat" passes, while "../x.dat" or "sub/x.dat" ends up with a
			// different parent and fails; an I/O error also fails.
			File base = new File(dir).getCanonicalFile();
			File target = new File(dir, name).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}
	
	private static boolean saveDocument(Document mydoc, String path) {
		try {
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transFormer = transFactory.newTransformer();
			// Writes indented UTF-8 output over any existing file; any error, including a failed
			// open, yields false.
			transFormer.setOutputProperty(OutputKeys.INDENT, "yes");
			transFormer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			DOMSource domSource = new DOMSource(mydoc);
			FileOutputStream out = new FileOutputStream(path);
			StreamResult xmlResult = new StreamResult(out);
			transFormer.transform(domSource, xmlResult);
			out.close();
		} catch (Exception e) {
			return false;
		}
		return true;	
	}
	
	public boolean updateUserInfo(String username, String nick, String avatar, String male, Map fancy){
		String path = this.infoDir + username + ".xml";
		if(!isInside(this.infoDir, username + ".xml")){
			return false;
		}
		// At least one field must be supplied; each null argument leaves that attribute unchanged.
		if(nick == null && avatar == null && male == null && fancy == null){
			return false;
		}
		try {
			//读取配置
		    File usersFile = new File(path);
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document usersDoc = null;
			// A missing profile file is built on the fly with only the nick set to the username
			// and fancy color "0", and the requested changes are applied on top.
			if(!usersFile.exists()){
				usersDoc = builder.newDocument();
				Element root = usersDoc.createElement("user");
				usersDoc.appendChild(root);
				Element profile = usersDoc.createElement("profile");
				profile.setAttribute("nick", username);
				root.appendChild(profile);
			
			 	Element fan = usersDoc.createElement("fancy");
			 	fan.setAttribute("color", "0");
			 	root.appendChild(fan);
			 } else {
				 usersDoc = builder.parse(usersFile);
			 }
				
		    NodeList profiles = usersDoc.getElementsByTagName("profile");
		    Element profile = (Element) profiles.item(0);
		    if(nick != null){
				profile.setAttribute("nick", nick);
			}
		    if(avatar != null){
				profile.setAttribute("icon", avatar);
			}
		    if(male != null){
				profile.setAttribute("male", male);
			}
			if(fancy != null){
				NodeList fancys = usersDoc.getElementsByTagName("fancy");
				Element fancyPro = (Element) fancys.item(0);
				// Map keys bold, underline, italic and color are written to attributes b, u, i and
				// color via toString; absent keys keep the stored value.
				if(fancy.get("bold") != null){
					fancyPro.setAttribute("b", fancy.get("bold").toString());
				}
				if(fancy.get("underline") != null){
					fancyPro.setAttribute("u", fancy.get("underline").toString());
				}
				if(fancy.get("italic") != null){
					fancyPro.setAttribute("i", fancy.get("italic").toString());
				}
				if(fancy.get("color") != null){
					fancyPro.setAttribute("color", fancy.get("color").toString());
				}
			}
		    saveDocument(usersDoc, path);
	    } catch (Exception e) {
	        return false;
	    }
		return true;
	}

	public boolean changePassword(String username, String oldPassword, String newPassword){
		String userDat = username + ".dat";
		if (username == null || oldPassword == null || newPassword == null) {
			return false;
		}
		if(!isInside(this.userDir, userDat)){
			return false;
		}
		File existsFile = new File(this.userDir, userDat);
		boolean fileIsExists = existsFile.exists();
		if(!fileIsExists){
			return false;
		}
		
		try {
			//判断密码是否正确
			FileReader fr = new FileReader(this.userDir + userDat);
			BufferedReader reader = new BufferedReader(fr);
			String s = "";
			String x;
			// All lines are joined without separators, so the file is read as the single
			// "level|hash" record.
			while ((x = reader.readLine()) != null) {
				s += x;
			}
			reader.close();
			if (s.length() > 1) {
				// split takes a regular expression, so the bar must be escaped; index 0 is the
				// level and index 1 the hash.
				String[] tmpStr = s.split("\\|");
				String tmpPass = oldPassword + username.substring(Math.min(2, username.length()));
				// Only a matching old password leads to the rewrite, which keeps the stored level
				// and replaces just the hash, built with the same username-suffix rule as addUser.
				if (md5.getMD5ofStr(tmpPass).equals(tmpStr[1])) {
					reader.close();
					fr.close();
					tmpPass = newPassword + username.substring(Math.min(2, username.length()));
					FileWriter fw = new FileWriter(this.userDir + userDat);
					fw.write(tmpStr[0] + "|" + md5.getMD5ofStr(tmpPass));
					fw.close();
				}else{
					return false;
				}
			} else {
				return false;
			}
		}
		catch(IOException ex)
		{
			return false;
		}
		return true;	
	}

	public String checkLogin(String username, String password) {
		String userDat = username + ".dat";
		if (username == null) {
			return null;
		}
		if (password == null || password.equals("")) {
			return null;
		}
		if(!isInside(this.userDir, userDat)){
			return null;
		}
		File userFile = new File(this.userDir, userDat);
		boolean fileIsExists = userFile.exists();
		if(!fileIsExists){
			return null;
		}
		
		try {
			FileReader fr = new FileReader(this.userDir + userDat);
			BufferedReader reader = new BufferedReader(fr);
			String s = "";
			String x;
			while ((x = reader.readLine()) != null) {
				s += x;
			}
			reader.close();
			// A file of one character or less cannot hold a record, so login falls through to
			// null.
			if (s.length() > 1) {
				String[] tmpStr = s.split("\\|");
				String tmpPass = password + username.substring(Math.min(2, username.length()));
				if (md5.getMD5ofStr(tmpPass).equals(tmpStr[1])) {
					// Maps the stored level code to a role: "3" is admin, "2" owner, "1" service,
					// and anything else, including the default "0", member.
					if("3".equals(tmpStr[0])){
						return "admin";
					}else if("2".equals(tmpStr[0])){
						return "owner";
					}else if("1".equals(tmpStr[0])){
						return "service";
					}else{
						return "member";
					}
				}else{
					return null;
				}
			} else {
				reader.close();
				fr.close();
			}
		}
		catch(IOException ex)
		{
			return null;
		}
		return null;
	}

	public boolean deleteRegUser(String user) {
		String userDat = user + ".dat";
		if(!isInside(userDir, userDat) || !isInside(infoDir, user + ".xml")){
			return false;
		}
		File f = new File(userDir,userDat);
		boolean b = f.exists();
		// The .dat file is removed first; if the .xml file is then missing, the method returns
		// false although the .dat is already gone.
		if(b){
			f.delete();
			userDat = user + ".xml";
			f = new File(infoDir,userDat);
			b = f.exists();
			if(b){
				f.delete();
			}else{
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	public boolean checkRegUser(String user) {
		String userDat = user + ".dat";
		if(!isInside(userDir, userDat)){
			return false;
		}
		File f = new File(userDir,userDat);
		boolean b = f.exists();
		if(b){
			return true;
		}
		// Also catches case variants of the whole name: for "Bob" it finds "Bob.dat", "bob.dat" or
		// "BOB.dat", but not "bOB.dat".
		f = new File(userDir,user.toLowerCase()+".dat");
		b = f.exists();
		if(b){
			return true;
		}
		f = new File(userDir,user.toUpperCase()+".dat");
		b = f.exists();
		if(b){
			return true;
		}
		return false;
	}
}
