/*
 * Covers the connect path: data folders and config created on the first start, guest, member and
 * registering logins, each numbered refusal, a second login to the same account, cleanup on
 * disconnect, and password changes. Clients are the console's named connection ids, and each test
 * reads back what the server sent to them.
 */
package org.renraren.sothink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectTest extends HostTest {
	@Test
	public void startCreatesDataAndReadsItBack() throws Exception {
		hasDataFolders();
		has(data("config.xml"), "<AllowPrivate>true</AllowPrivate>");
		// addRoom returns the new room's id, 1 for the first room.
		has(run("connect a admin admin", LOBBY, "a updateConfig AllowPaper=false"), "level=admin", "a connected", "a addRoom -> 1");
		has(data("rooms/roomlist.txt"), "1.xml");
		restart();
		// After restart, the room's title and welcome and the AllowPaper change are read back from
		// disk.
		has(run("connect a admin admin"), "title=Lobby", "welcome=Hi all", "AllowPaper=false");
	}

	@Test
	public void guestMemberAndRegistrationConnect() {
		run("connect a admin admin");
		// The trailing true registers bob; after r closes, connecting with the same password logs
		// in as a member.
		String out = run("connect g guest1", "connect r bob pw true", "close r", "connect m bob pw", "connect o o pw true");
		has(out, "o connected", "g <- setClientInfo [{id=2, level=guest, username=guest1", "g <- setServerInfo", "g connected",
				"r <- setClientInfo [{id=3, level=member, username=bob", "m connected",
				"a <- AdminMessage [guest1~guest1 connect 127.0.0.1 console", "a <- AdminMessage [bob~bob connect");
		// Only the admin receives AdminMessage notices, and the server info sent to a guest must
		// not include banList.
		lacks(out, "g <- AdminMessage", "banList=");
	}

	@Test
	public void connectRefusals() {
		run("connect a admin admin", "connect r bob pw true", "a updateChatConfig banlist evil");
		has(run("connect x"), "x rejected E001");
		// A name with an underscore and a registration under a guest-prefixed name both give E002.
		has(run("connect x bad_name", "connect x guestbob pw true"), "x rejected E002\nx rejected E002");
		has(run("connect x evilbob"), "x rejected E005");
		// Registering an existing name or omitting the password gives E006; a wrong password or an
		// unknown account gives E007.
		has(run("connect x bob", "connect x bob pw true", "connect x bob wrong", "connect x nobody pw"),
				"x rejected E006\nx rejected E006\nx rejected E007\nx rejected E007");
		has(run("a updateConfig AllowGuestLogin=false,AllowRegister=false", "connect x guest1", "connect x sam pw true"),
				"x rejected E003\nx rejected E004");
		run("a updateConfig AllowGuestLogin=true", "connect g1 g1", "connect g2 g2", "connect g3 g3");
		// With g1 to g3 online, g4 is refused with E000; after the address ban, closing g3 still
		// leaves g4 refused, now with E005.
		has(run("connect x g4"), "x rejected E000");
		has(run("a updateChatConfig banip 127.0.0.1", "close g3", "connect x g4"), "x rejected E005");
	}

	@Test
	public void secondLoginTakesOverTheSession() {
		String out = run("connect r bob pw true", "connect m bob pw", "r getClass");
		has(out, "r closed", "bob~bob quit", "m connected", "closed r getClass");
		// Only the second connection remains in the client manager.
		assertEquals(1, ((Application) host.app).clientMgr.clientLength());
	}

	@Test
	public void disconnectLeavesRoomsAndStopsStreams() {
		run("connect a admin admin", LOBBY, "connect b bob pw true", "open b room1", "b joinRoom #room1",
				"a manageRoom addstar #room1 bob", "publish b #room1_bob");
		String out = run("close b");
		has(out, "so room1 <- roomNotice [room1, bob~bob stopMedia", "so room1 <- roomNotice [room1, bob~bob part Lobby",
				"so userlist <- newBroadcast [bob~bob quit", "a <- AdminMessage [bob~bob quit");
		// Disconnecting unpublishes bob's stream, leaving the scope with no streams.
		assertTrue(host.scope.streams.isEmpty());
	}

	@Test
	public void modifyAccountChangesThePassword() throws Exception {
		run("connect r bob pw true");
		has(run("r modifyAccount wrong new"), "r <- modifyAccountResult [false]");
		has(run("r modifyAccount pw new"), "r <- modifyAccountResult [true]");
		has(run("close r", "connect x bob pw", "connect m bob new"), "x rejected E007", "m connected");
		// Reads /proc/self/fd to check that the password change left no data file open.
		closedDataFiles();
	}
}
