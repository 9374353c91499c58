/*
 * Tests the message paths of program 001: room and private messages with word filtering, the
 * length cut, logging and history by message type, private and chat actions, profile updates with
 * renaming, line drawing, and paper clearing on a timer driven by DrawManager. Logs are checked by
 * reading the day's XML file under data/messages.
 */
package org.renraren.sothink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;

import org.junit.Test;
import org.renraren.server.Connection;
import org.renraren.server.api.Red5;
import org.renraren.server.api.so.ISharedObject;

public class MessageTest extends HostTest {
	/**
	 * Program 001's daily log files are expected to be named by the UTC date.
	 */
	static final String LOG = LocalDate.now(ZoneOffset.UTC) + ".xml";

	@Test
	public void roomMessageIsFilteredCutKeptAndLogged() throws Exception {
		run("connect a admin admin", LOBBY, "a updateChatConfig filterwords darn,c++", "connect g guest1", "open g room1", "g joinRoom #room1");
		// The number after the text is the message type: the type 2 ping is neither logged nor
		// kept in history, while the type 1 messages are.
		String out = run("g sendMessage #room1 \"oh darn it\" 1 bold", "g sendMessage #room1 c++ 1 null", "g sendMessage #room1 " + LONG + " 1 null", "g sendMessage #room1 ping 2 null");
		// c++ is masked as three asterisks, one per character, like darn as four.
		has(out, "so room1 <- newMessage [guest1, e1, room1, oh **** it, bold, 1, ", "room1, ***, null, 1, ", "so room1 <- newMessage [guest1, e1, room1, ping, null, 2, ");
		// The 600-character message is cut to its first 500 characters.
		has(out, ", " + LONG.substring(0, 500) + ", null, 1");
		lacks(out, LONG.substring(0, 501));
		// Room log lines carry the sender and the IP address before the text.
		has(data("messages/room1/" + LOG), "guest1 [127.0.0.1] :oh **** it");
		lacks(data("messages/room1/" + LOG), "ping");
		// A later joiner gets the logged message in the history returned by joinRoom.
		has(run("connect b bob pw true", "b joinRoom #room1"), "history=[[guest1, e1, room1, oh **** it");
		lacks(run("b joinRoom #room1"), "ping");
	}

	@Test
	public void privateMessageIsDeliveredAndLogged() throws Exception {
		run("connect a admin admin", "connect g guest1");
		// The private message reaches only admin's connection, and the call returns true.
		has(run("g sendMessage admin hello null 1"), "a <- newMessage [guest1, guest1, e1, admin, hello, 1, null, ", "g sendMessage -> true");
		has(data("messages/private/" + LOG), "guest1 [127.0.0.1] to admin:hello");
		// An unknown recipient returns false.
		has(run("g sendMessage nobody hello null 1"), "g sendMessage -> false");
		// With SavePrivateMsg off, nothing new is appended to the private log.
		run("a updateConfig SavePrivateMsg=false", "g sendMessage admin quiet null 1");
		lacks(data("messages/private/" + LOG), "quiet");
		// AllowPrivate=false refuses private messages.
		has(run("a updateConfig AllowPrivate=false", "g sendMessage admin hello null 1"), "g sendMessage -> false");
	}

	@Test
	public void privateAndChatActions() {
		run("connect a admin admin", LOBBY, "connect g guest1");
		has(run("g privateAction admin wave", "g privateAction nobody wave"), "a <- privateAct [guest1, guest1, e1, admin, wave, ",
				"g privateAction -> true", "g privateAction -> false");
		// Both changes return true before any room is joined, and the stored status becomes away.
		has(run("g chatAction changeStatus status=away", "g chatAction changeHardware haveCam=true"), "g chatAction -> true\ng chatAction -> true");
		assertEquals("away", ((Application) host.app).clientMgr.getUserInfo("guest1").status);
		run("g joinRoom #room1");
		// After joining, status and camera changes are broadcast on userlist; an unknown key x
		// returns false.
		has(run("g chatAction changeStatus status=busy", "g chatAction changeHardware haveCam=false", "g chatAction changeStatus x=1"),
				"so userlist <- newBroadcast [guest1~guest1 newstatus busy", "so userlist <- newBroadcast [guest1~guest1 hardware false", "g chatAction -> false");
	}

	@Test
	public void updateUserInfoRenamesAndSavesTheProfile() throws Exception {
		run("connect a admin admin", LOBBY, "connect b bob pw true", "connect g guest1", "open b room1", "b joinRoom #room1",
				"a updateChatConfig banlist evil");
		String out = run("b updateUserInfo Bobby e5 male null");
		// The rename is broadcast on userlist and to room1, which bob is in.
		has(out, "so userlist <- newBroadcast [bob~bob rename bob Bobby", "so room1 <- roomNotice [room1, bob~Bobby rename bob Bobby", "-> true");
		// The profile is saved as attributes in userInfos/bob.xml.
		has(data("userInfos/bob.xml"), "nick=\"Bobby\"", "icon=\"e5\"", "male=\"male\"");
		// Refused nicks: one with an underscore, one containing the banned word evil, the admin's
		// name, and Bobby, which bob now holds.
		has(run("g updateUserInfo bad_nick null null null", "g updateUserInfo evilg null null null", "g updateUserInfo admin null null null",
				"g updateUserInfo Bobby null null null"), "g updateUserInfo -> false\ng updateUserInfo -> false\ng updateUserInfo -> false\ng updateUserInfo -> false");
		// With AllowRename off a new nick fails, but a null nick with a new icon and gender still
		// succeeds.
		has(run("a updateConfig AllowRename=false", "g updateUserInfo gus null null null", "g updateUserInfo null e2 female null"),
				"g updateUserInfo -> false\ng updateUserInfo -> true");
		restart();
		// After the restart, the nick and avatar are read back from disk.
		has(run("connect b bob pw"), "nick=Bobby, avatar=e5");
	}

	@Test
	public void drawLineNeedsLoginAndPaper() {
		run("connect a admin admin", LOBBY);
		has(run("a drawLine #room1 x=1,y=2 red"), "so room1 <- addLine [room1, admin, {x=1, y=2}, red]", "a drawLine -> true");
		// Makes the current connection one that never logged in, so drawLine called directly must
		// return false.
		Red5.setConnectionLocal(new Connection("x", "99", host.scope));
		assertFalse(((Application) host.app).drawLine("#room1", new HashMap(), "red"));
		has(run("a updateConfig AllowPaper=false", "a drawLine #room1 x=1 red"), "a drawLine -> false");
	}

	@Test
	public void paperIsClearedByAdminsAndEachRound() {
		run("connect a admin admin", "connect g guest1", "open g drawSo", "a updateConfig paperInterval=30");
		ISharedObject paper = host.scope.getSharedObject(host.scope, "drawSo", false);
		paper.setAttribute("line1", "0,0,5,5");
		// Only the admin may clear the paper; clearing empties the shared object's data.
		has(run("g clearWhitePaper", "a clearWhitePaper"), "g clearWhitePaper -> false", "so drawSo <- clearPaper [do]", "a clearWhitePaper -> true");
		assertTrue(paper.getData().isEmpty());
		DrawManager draw = ((Application) host.app).drawMgr;
		draw.pause();
		// Ticks are driven directly through actionPerformed, so the countdown can be checked
		// without waiting.
		draw.actionPerformed(null);
		// With paperInterval=30 the first tick leaves 25, which fits a countdown of 5 per tick.
		assertEquals(25, paper.getData().get("time"));
		paper.setAttribute("line2", "1,1,2,2");
		for (int i = 0; i < 5; i++) {
			draw.actionPerformed(null);
		}
		// Five more ticks reach zero, clear line2 and start the count again at 30.
		assertEquals(30, paper.getData().get("time"));
		assertFalse(paper.hasAttribute("line2"));
	}
}
