/*
 * Mutable record of one connected user; ClientManager stores these by id and rewrites room, isStar
 * and isBroading as the user joins and leaves rooms.
 */
package org.renraren.sothink;

import java.util.Date;

public class User{
		public String id;
		public String level;
		public String username;
		public String ip;
		public String nick;
		public String avatar;
		public String status;
		public String room;
		public Boolean isStar = false;
		public Boolean haveCamera = false;
		public Boolean isBroading = false;
		public Boolean isOwner = false;
		public String male;
		public Date lastLoginTime;
		public long formatTime;
}
