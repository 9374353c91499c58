/*
 * Checks program 002's admin-only calls through the console host: adding, updating and removing
 * rooms with their files, clearing the paper, config updates that put a server name into notices
 * and server info, broadcasts and news, and chat settings saved to config.xml and enforced.
 */
package org.renraren.sothink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Program 002: room administration and server settings. */
public class SettingsTest extends HostTest {
	@Test
	public void addUpdateAndRemoveRooms() throws Exception {
		run("connect a admin admin", "connect b bob pw true");
		has(run(LOBBY), "so userlist <- newRoom [1, #room1, Lobby, Talk, 10, admin, false, off]", "a addRoom -> 1");
		has(data("rooms/1.xml"), "<title><![CDATA[Lobby]]></title>");
		// Here updateRoom can also change the owner, shown as bob in the notice.
		has(run("a updateRoom \"rid=1,title=Hall,tip=Talk,welcome=Hi,maxnum=5,pass=pw,memberOnly=off,owner=bob\""),
				"so userlist <- updateRoom [1, #room1, Hall, Talk, 5, bob, true, off]", "a updateRoom -> true");
		has(data("rooms/1.xml"), "Hall");
		// Non-admins fail every room call, and the admin's removal sends deleteRoom before
		// returning true.
		has(run("b updateRoom \"rid=1,title=X,tip=X,welcome=,maxnum=3,pass=,memberOnly=off,owner=bob\"", LOBBY.replace("a addRoom", "b addRoom"),
				"b removeRoom 1", "a removeRoom 1"), "b updateRoom -> false\nb addRoom -> -1\nb removeRoom -> false\nso userlist <- deleteRoom [#room1]\na removeRoom -> true");
		assertNull(data("rooms/1.xml"));
		// Adding the room again creates room 2, so the removed id is not reused, and the namesake
		// helper then removes room 2.
		run(LOBBY);
		assertEquals("12.xml", removeRoomAfterNamesake("2.xml"));
	}

	@Test
	public void paperIsClearedByAdmins() {
		run("connect a admin admin", "connect g guest1");
		has(run("g clearWhitePaper", "a clearWhitePaper"), "g clearWhitePaper -> false\nso drawSo <- clearPaper [do]\na clearWhitePaper -> true");
	}

	@Test
	public void updateConfigNamesTheServerAndSendsNotices() {
		run("connect a admin admin", "connect g guest1");
		// serverName replaces localhost as the name shown in notices.
		has(run("a updateConfig serverName=Home,paperInterval=60,AllowPrivate=false,AllowPaper=true,AllowRename=false"),
				"so userlist <- newBroadcast [Home admin private off", "Home admin whitePaper on", "Home admin allowRename off", "a updateConfig -> true");
		// A new connection's server info ends with the server name and the paper interval.
		has(run("g updateConfig AllowPaper=false", "connect h guest2"), "g updateConfig -> false", "a <- AdminMessage [Home guest2~guest2 connect",
				"AllowPrivate=false", ", Home, 60]");
	}

	@Test
	public void broadcastsAndNews() {
		run("connect a admin admin", LOBBY, "connect g guest1", "g joinRoom #room1 null");
		has(run("a sendBroadcast \"Closing soon\" alluser", "connect h guest2"), "so userlist <- newBroadcast [localhost admin broadcast Closing soon",
				"Closing soon]");
		// The allroom notice names the room without #, while a #room1 target keeps the #.
		has(run("a sendBroadcast Hi allroom", "a sendBroadcast Yo #room1"), "so room1 <- roomNotice [room1, localhost admin broadcast Hi",
				"so room1 <- roomNotice [#room1, localhost admin broadcast Yo");
		has(run("g sendBroadcast Hi alluser", "g removeNews \"Closing soon\"", "a removeNews \"Closing soon\"", "a removeNews \"Closing soon\""),
				"g sendBroadcast -> false\ng removeNews -> false\na removeNews -> true\na removeNews -> false");
		lacks(run("connect i guest3"), "Closing soon");
	}

	@Test
	public void chatConfigIsSavedAndInForce() throws Exception {
		run("connect a admin admin", LOBBY, "connect g guest1", "g joinRoom #room1 null");
		has(run("a updateChatConfig BanList troll", "a updateChatConfig filterwords rats,?", "a updateChatConfig banip 10.1.1.1",
				"a updateChatConfig other x", "g updateChatConfig banlist a"),
				"a updateChatConfig -> true\na updateChatConfig -> true\na updateChatConfig -> true\na updateChatConfig -> false\ng updateChatConfig -> false");
		has(data("config.xml"), "<banList><![CDATA[troll]]></banList>", "<filterWords><![CDATA[rats,?]]></filterWords>", "<banIP><![CDATA[10.1.1.1]]></banIP>");
		// ? is a filter word too: rats? becomes five asterisks, four for rats and one for ?.
		has(run("connect x trolly", "g sendMessage #room1 rats? 1 null"), "x rejected E005", "#room1, *****, null, 1");
	}
}
