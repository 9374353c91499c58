/*
 * Holds one chat room's settings together with its owner list, up to two star users, an optional
 * blacklist and the last six history entries. ClientManager.joinRoom reads the password,
 * memberOnly flag, max, blacklist and star list to decide admission. getRoomInfo packs the
 * settings into a map for clients.
 */
package org.renraren.sothink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
* 房间信息类
*/
public class Room{
        private String title;
        private String tip;
        private int max;
        private String owner;
        private String memberOnly;
        private String pass;
        private String welcome;
        private String roomId;
        private String file;

        /**
         * Created on the first addBlackList; null simply means nobody is blocked.
         */
        private Map blackList = null;
        /**
         * Maps a star user's id to a status string; addStar stores "off", and removeStar returns
         * whatever value is held.
         */
        private Map stars = new HashMap();

        private ArrayList history = new ArrayList();

        public Room(){
			this.title = "";
			this.tip = "";
			this.max = 0;
			this.owner = "";
			this.memberOnly = "off";
			this.pass = "";
			this.welcome = "";
        }

		public void setTitle(String title){
			this.title = title;
		}

		public String getTitle(){
			return this.title;
		}

		public void setTip(String tip){
			this.tip = tip;
		}

		public String getTip(){
			return this.tip;
		}

		public void setWelcome(String welcome){
			this.welcome = welcome;
		}

		public String getWelcome(){
			return this.welcome;
		}

		public void setMax(int max){
			this.max = max;
		}

		public int getMax(){
			return this.max;
		}

		public void setOwner(String owner){
			this.owner = owner;
		}

		public String getOwner(){
			return this.owner;
		}

        public boolean addStar(String id){
			if(isStar(id)){
				return false;
			}
			// At most two stars per room; a third addStar returns false, as does re-adding an
			// existing star.
			if(this.stars.size() >= 2){
				return false;
			}
			this.stars.put(id, "off");
			return true;
        }

        public boolean isStar(String id){
			if(stars.containsKey(id)){
				return true;
			}else{
				return false;
			}
        }

        public String removeStar(String id){
			if(isStar(id)){
				String des = stars.get(id).toString();
				stars.remove(id);
				return des;
			}else{
				return null;
			}
        }

        public boolean isOwner(String id){
			// The owner field may list several ids separated by commas, matched exactly and
			// case-sensitively with no trimming: for owner "a,b" the id "b" matches, but for "a,
			// b" only " b" would.
			String[] owners = this.owner.split(",");
			for(int i=0;i<owners.length;i++){
				if(owners[i].equals(id)){
					return true;
				}
			}
			return false;
        }

        public void setFile(String file){
			this.file = file;
		}

		public String getFile(){
			return this.file;
		}

		public void setMemberOnly(String memberOnly){
			this.memberOnly = memberOnly;
		}

		public String getMemberOnly(){
			return this.memberOnly;
		}

		public String getPass(){
			return this.pass;
		}

		public void setPass(String pass){
			this.pass = pass;
		}

		public void setRoomID(String roomID){
			this.roomId = roomID;
		}

		public String getRoomID(){
			return this.roomId;
		}

		/**
		 * Unlike the "#room" names sent to clients, this form has no leading #.
		 */
		public String getRoomName(){
			return "room"+this.roomId;
		}

		public void addBlackList(String id){
			if(blackList == null){
				blackList = new HashMap();
			}
			if(!this.blackList.containsKey(id)){
				this.blackList.put(id, id);
			}
		}

        public void removeBlackList(String id){
			if(blackList == null){
				return;
			}
			if(this.blackList.containsKey(id)){
				this.blackList.remove(id);
			}
		}

		public Boolean isBlackList(String id){
			if(blackList == null){
				return false;
			}
			if(this.blackList.containsKey(id)){
				return true;
			}
			return false;
		}

        /**
         * With lock true the raw password is included; otherwise only whether one is set, with
         * null and empty counting as none. The stars entry is the live map, not a copy.
         */
        public Map getRoomInfo(boolean lock){
			Map roomInfo = new HashMap();
			roomInfo.put("title", this.title);
			roomInfo.put("tip", this.tip);
			if(lock){
				roomInfo.put("password", this.pass);
			}else{
				if(this.pass == null || this.pass.equals("")){
					roomInfo.put("password", false);
				}
				else{
					roomInfo.put("password", true);
				}
			}
			roomInfo.put("welcome", this.welcome);
			roomInfo.put("max", this.max);
			roomInfo.put("owner", this.owner);
			roomInfo.put("memberOnly", this.memberOnly);
			roomInfo.put("roomID", this.roomId);
			roomInfo.put("name", "#room"+this.roomId);
			roomInfo.put("stars", stars);
			return roomInfo;
        }

		public boolean addHistory(ArrayList data){
			// Keeps a sliding window of six: adding a seventh entry drops the oldest first, so the
			// list never exceeds six.
			if(this.history.size()>=6){
				this.history.remove(0);
			}
			this.history.add(data);
			return true;
		}

		/**
		 * Returns the live list, which joinRoom places into its reply map.
		 */
		public ArrayList getHistory(){
			return this.history;
		}
}
