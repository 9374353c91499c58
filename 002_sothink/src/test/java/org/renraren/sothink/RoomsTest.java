/*
 * Exercises program 002's room features through the same console host. Here notices name the
 * server localhost, and room1's shared object holds members as attributes keyed by client id.
 * Daily logs are dated in GMT+08:00, private logging starts off, and only members of a room may
 * send messages to it.
 */
package org.renraren.sothink;

import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

/** Program 002: rooms, messages, profiles, drawing and kicks. */
public class RoomsTest extends HostTest {
	/**
	 * The same member-only, one-place room owned by bob that program 001's tests use.
	 */
	static final String CLUB = "a addRoom \"title=Club,tip=Members,welcome=,owner=bob,maxnum=1,pass=secret,memberOnly=on\"";
	/**
	 * Program 002's daily log files are named by the date in GMT+08:00.
	 */
	static final String LOG = LocalDate.now(ZoneId.of("GMT+08:00")) + ".xml";

	@Test
	public void joinRoomRulesNoticeAndWelcome() {
		run("connect a admin admin", LOBBY, CLUB, "open a room1", "open a roomList", "connect g guest1", "connect c carl pw true", "connect d dan pw true");
		// guest1 is client 2, so joining sets attribute 2 in room1 and moves room1's count in
		// roomList to 1.
		has(run("g joinRoom #room1 null"), "so room1 2={", "so room1 <- roomNotice [#room1, localhost guest1 join Lobby", "g <- roomWelcome [Hi all]",
				"so roomList room1=1", "g joinRoom -> {result=true}");
		// The refusal codes match program 001: E003 for a guest, E001 for a wrong password, E002
		// for a full room.
		has(run("g joinRoom #room2 secret", "c joinRoom #room2 wrong", "c joinRoom #room2 secret", "d joinRoom #room2 secret"),
				"error=E003", "error=E001", "result=true", "error=E002");
		has(run("connect b bob pw true", "b joinRoom #room2 secret", "a joinRoom #room2 secret"), "isOwner=true", "a joinRoom -> {result=true}");
		has(run("g leaveRoom #room1"), "so room1 <- roomNotice [#room1, localhost guest1 part Lobby", "g leaveRoom -> true");
		lacks(run("g leaveRoom #room1"), "part");
	}

	@Test
	public void roomAndPrivateMessages() throws Exception {
		run("connect a admin admin", LOBBY, "a updateChatConfig filterwords darn", "connect g guest1", "connect b bob pw true", "g joinRoom #room1 null");
		String out = run("g sendMessage #room1 \"oh darn\" 1 bold", "g sendMessage #room1 " + LONG + " 1 null", "g sendMessage #room1 ping 2 null",
				"b sendMessage #room1 intruder 1 null");
		// bob never joined room1, so his message returns false and is not delivered.
		has(out, "so room1 <- newMessage [guest1, e1, #room1, oh ****, bold, 1, ", ", " + LONG.substring(0, 500) + ", null, 1", "b sendMessage -> false");
		lacks(out, LONG.substring(0, 501), "intruder");
		// Room log lines hold the sender and the text without an address.
		has(data("messages/room1/" + LOG), "guest1:oh ****");
		lacks(data("messages/room1/" + LOG), "ping");
		has(run("g sendMessage bob psst 1 null"), "g <- newMessage [bob, guest1, e1, bob, psst", "b <- newMessage [guest1, guest1, e1, bob, psst");
		// No private log file exists, because private logging is off until SavePrivateMsg is
		// turned on.
		assertNull(data("messages/private/" + LOG));
		has(run("a updateConfig SavePrivateMsg=true", "g sendMessage bob again 1 null", "g sendMessage nobody hi 1 null"), "g sendMessage -> false");
		has(data("messages/private/" + LOG), "guest1 to bob:again");
	}

	@Test
	public void updateUserInfoRenamesAndSaves() throws Exception {
		run("connect a admin admin", LOBBY, "connect b bob pw true", "connect g guest1", "b joinRoom #room1 null", "a updateChatConfig banlist evil", "open a room1");
		// bob is client 2, so the rename also rewrites attribute 2 in room1 with the new nick.
		has(run("b updateUserInfo Bobby e5 male null"), "so userlist <- newBroadcast [localhost bob rename bob Bobby", "so room1 2={",
				"nick=Bobby", "so room1 <- roomNotice [room1, localhost bob rename bob Bobby", "b updateUserInfo -> true");
		has(data("userInfos/bob.xml"), "nick=\"Bobby\"", "icon=\"e5\"", "male=\"male\"");
		// Lower-case bobby is refused while bob holds Bobby, so the check for a taken nick ignores
		// case.
		has(run("g updateUserInfo bad_nick null null null", "g updateUserInfo evilg null null null", "g updateUserInfo admin null null null",
				"g updateUserInfo bobby null null null"), "g updateUserInfo -> false\ng updateUserInfo -> false\ng updateUserInfo -> false\ng updateUserInfo -> false");
		has(run("a updateConfig AllowRename=false", "g updateUserInfo gus null null null", "g updateUserInfo null e2 female null"),
				"g updateUserInfo -> false\ng updateUserInfo -> true");
	}

	@Test
	public void drawLineNeedsPaper() {
		run("connect a admin admin", LOBBY);
		// The line is a coordinate string, and it is echoed unchanged together with the two
		// arguments after it.
		has(run("a drawLine #room1 0,0,5,5 red 2"), "so room1 <- addLine [room1, admin, 0,0,5,5, red, 2]", "a drawLine -> true");
		has(run("a updateConfig AllowPaper=false", "a drawLine #room1 0,0 red 2"), "a drawLine -> false");
	}

	@Test
	public void kickRemovesAndBlacklistsUntilNextLogin() {
		run("connect a admin admin", LOBBY, "connect b bob pw true", "connect c carl pw true", "b joinRoom #room1 null", "c joinRoom #room1 null", "open a room1");
		// carl is client 3, so the kick sets his attribute in room1 to null.
		has(run("a manageRoom kickuser #room1 carl"), "so room1 3=null", "so room1 <- roomNotice [room1, localhost admin kick carl", "a manageRoom -> true");
		has(run("c joinRoom #room1 null"), "error=E004");
		has(run("close c", "connect c carl pw", "c joinRoom #room1 null"), "result=true");
		((Application) host.app).config.findRoom("1").setOwner("bob,carl");
		// With bob and carl as owners, neither can kick the other or the admin, a non-owner cannot
		// kick, and an owner cannot add a star.
		has(run("connect x xena pw true", "c manageRoom kickuser #room1 bob", "b manageRoom kickuser #room1 admin", "x manageRoom kickuser #room1 carl",
				"b manageRoom addstar #room1 carl"), "c manageRoom -> false\nb manageRoom -> false\nx manageRoom -> false\nb manageRoom -> false");
		has(run("c manageRoom kickuser #room1 xena", "a manageRoom kickuser #room1 bob"), "c manageRoom -> true", "a manageRoom -> true");
	}
}
