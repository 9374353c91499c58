/*
 * Tests program 001's rooms: joining with its notices, welcome, history and online list; join
 * refusals for a wrong password, member-only rooms and a full room; leaving; adding, updating and
 * removing rooms along with their files; kicks; and stars, who may publish streams.
 */
package org.renraren.sothink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomTest extends HostTest {
	/**
	 * A member-only room owned by bob, with one place and the password secret.
	 */
	static final String LOCKED = "a addRoom \"title=Club,tip=Members,welcome=,owner=bob,maxnum=1,pass=secret,memberOnly=on\"";

	@Test
	public void joinRoomSendsNoticeWelcomeHistoryAndList() {
		run("connect a admin admin", LOBBY, "connect g guest1", "open g room1", "g joinRoom #room1", "g sendMessage #room1 hello 1 null");
		// The trailing true shows up as haveCamera=true in the online list.
		String out = run("connect b bob pw true", "b joinRoom #room1 null true false");
		has(out, "so room1 <- roomNotice [room1, bob~bob join Lobby", "a <- AdminMessage [bob~bob join Lobby", "b <- roomWelcome [Hi all]",
				"history=[[guest1, e1, room1, hello, null, 1, ", "online=[{id=2, level=guest, username=guest1", "haveCamera=true");
		// An unknown room or a name without # returns null.
		has(run("b joinRoom #room9", "b joinRoom room1"), "b joinRoom -> null\nb joinRoom -> null");
	}

	@Test
	public void joinRoomRefusalsAndWhoPasses() {
		run("connect a admin admin", LOCKED, "connect g guest1", "connect c carl pw true", "connect d dan pw true");
		// Refusal codes: a wrong password gives E001, a guest in a member-only room gives E003,
		// and dan gets E002 once carl holds the one place.
		has(run("c joinRoom #room1 wrong"), "result=false, error=E001");
		has(run("g joinRoom #room1 secret"), "result=false, error=E003");
		has(run("c joinRoom #room1 secret"), "result=true");
		has(run("d joinRoom #room1 secret"), "result=false, error=E002");
		// The owner is marked isOwner without a password, and the admin's result carries the
		// password and, as the next line checks, no error despite the full room.
		has(run("connect b bob pw true", "b joinRoom #room1", "a joinRoom #room1"), "isOwner=true", "pass=secret");
		lacks(run("a joinRoom #room1"), "error=");
	}

	@Test
	public void leaveRoomSendsPart() {
		run("connect a admin admin", LOBBY, "open a room1", "a joinRoom #room1");
		has(run("a leaveRoom #room1"), "so room1 <- roomNotice [room1, admin~admin part Lobby", "a leaveRoom -> true");
		// Leaving a second time sends no part notice.
		lacks(run("a leaveRoom #room1"), "part");
	}

	@Test
	public void addUpdateAndRemoveRoomKeepTheFiles() throws Exception {
		run("connect a admin admin", "connect b bob pw true");
		// LOCKED gets id 2 after LOBBY's 1; the newRoom notice lists id, name, title, tip,
		// capacity, owner, whether a password is set, and memberOnly.
		has(run(LOBBY, LOCKED), "so userlist <- newRoom [1, #room1, Lobby, Talk, 10, admin, false, off]", "a addRoom -> 2");
		// The title is stored as CDATA and the password as plain element text.
		has(data("rooms/2.xml"), "<title><![CDATA[Club]]></title>", "<password>secret</password>");
		has(run("a updateRoom \"rid=1,title=Hall,tip=Talk,welcome=Hi,maxnum=5,pass=pw,memberOnly=off\""),
				"so userlist <- updateRoom [1, #room1, Hall, Talk, 5, admin, true, off]", "a updateRoom -> true");
		has(data("rooms/1.xml"), "Hall");
		// bob owns room 2, so he may update it.
		has(run("b updateRoom \"rid=2,title=Den,tip=Ours,welcome=,maxnum=3,pass=,memberOnly=off\""), "b updateRoom -> true");
		// bob may not update a room he does not own, add a room (which returns -1) or remove one,
		// and AllowOwnerModifyRoom=false also stops him updating his own room.
		has(run("b updateRoom \"rid=1,title=X,tip=X,welcome=,maxnum=3,pass=,memberOnly=off\"", "b addRoom \"title=X,tip=X,welcome=,owner=b,maxnum=3,pass=,memberOnly=off\"",
				"b removeRoom 1", "a updateConfig AllowOwnerModifyRoom=false", "b updateRoom \"rid=2,title=X,tip=X,welcome=,maxnum=3,pass=,memberOnly=off\""),
				"b updateRoom -> false\nb addRoom -> -1\nb removeRoom -> false", "b updateRoom -> false");
		has(run("a removeRoom 1"), "so userlist <- deleteRoom [#room1]", "a removeRoom -> true");
		// Removal deletes the room file and its roomlist entry.
		assertNull(data("rooms/1.xml"));
		has(data("rooms/roomlist.txt"), "2.xml");
		lacks(data("rooms/roomlist.txt"), "1.xml");
		restart();
		has(run("connect a admin admin"), "title=Den");
		lacks(run("connect a admin admin"), "title=Hall");
		// The entry 12.xml must survive removing 2.xml, so removal matches whole entries, not
		// substrings.
		assertEquals("12.xml", removeRoomAfterNamesake("2.xml"));
	}

	@Test
	public void kickBlacklistsUntilNextLogin() {
		run("connect a admin admin", LOBBY, "connect b bob pw true", "connect c carl pw true", "open b room1",
				"b joinRoom #room1", "c joinRoom #room1", "a manageRoom addstar #room1 bob", "publish b #room1_bob");
		// Kicking a star also stops his stream.
		String out = run("a manageRoom kickuser #room1 bob");
		has(out, "so room1 <- roomNotice [room1, admin~admin kick bob~bob", "a manageRoom -> true", "bob~bob stopMedia");
		assertTrue(host.scope.streams.isEmpty());
		// The kicked user is refused with E004 until he logs in again.
		has(run("b joinRoom #room1"), "error=E004");
		has(run("close b", "connect b bob pw", "b joinRoom #room1"), "result=true");
		((Application) host.app).config.findRoom("1").setOwner("bob,carl");
		// With bob and carl as owners, an owner cannot kick another owner or the admin, a
		// non-owner cannot kick, and an owner can kick a plain member.
		has(run("connect x xena pw true", "c manageRoom kickuser #room1 bob", "b manageRoom kickuser #room1 admin", "x manageRoom kickuser #room1 carl",
				"c manageRoom kickuser #room1 xena"), "c manageRoom -> false\nb manageRoom -> false\nx manageRoom -> false\n", "carl~carl kick xena~xena", "c manageRoom -> true");
		// The admin can still kick an owner.
		has(run("a manageRoom kickuser #room1 bob"), "a manageRoom -> true");
	}

	@Test
	public void starsPublishAndLoseTheirStream() {
		run("connect a admin admin", LOBBY, "open a room1", "connect b bob pw true", "connect c carl pw true", "connect d dan pw true",
				"b joinRoom #room1");
		String out = run("publish b #room1_bob", "a manageRoom addstar #room1 bob", "publish b #room1_bob", "publish c #room1_bob");
		has(out, "so room1 <- roomNotice [room1, admin~admin addstar bob~bob", "so room1 <- roomNotice [room1, bob~bob startMedia");
		// Only output after addstar may contain startMedia, so bob's first publish announced
		// nothing.
		lacks(out.substring(0, out.indexOf("addstar")), "startMedia");
		// A second star, carl, is accepted, while adding dan or adding bob again fails.
		has(run("a manageRoom addstar #room1 carl", "a manageRoom addstar #room1 dan", "a manageRoom addstar #room1 bob"),
				"a manageRoom -> true\na manageRoom -> false\na manageRoom -> false");
		has(run("unpublish b #room1_bob"), "so room1 <- roomNotice [room1, bob~bob stopMedia");
		run("publish b #room1_bob");
		// removestar stops the star's running stream.
		has(run("a manageRoom removestar #room1 bob"), "bob~bob stopMedia", "removestar bob~bob", "a manageRoom -> true");
		assertTrue(host.scope.streams.isEmpty());
		has(run("a manageRoom removestar #room1 bob"), "a manageRoom -> false");
	}
}
