package org.renraren.sothink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.Timer;

import org.junit.Test;

/** Program 002: start, connect, disconnect and accounts. */
public class UsersTest extends HostTest {
	@Test
	public void startCreatesDataAndReadsRoomsBack() throws Exception {
		hasDataFolders();
		has(data("config.xml"), "<banList>");
		has(run("connect a admin admin", LOBBY, "a addRoom \"title=Den,tip=Ours,welcome=,owner=bob,maxnum=5,pass=,memberOnly=on\""),
				"a <- setClientInfo [1, {", "level=admin", "a addRoom -> 2");
		restart();
		has(run("connect a admin admin"), "title=Lobby", "title=Den");
	}

	@Test
	public void guestMemberAndRegistrationConnect() {
		run("connect a admin admin");
		String out = run("connect g guest1", "connect r bob pw true", "close r", "connect m bob pw");
		has(out, "g <- setClientInfo [2, {", "level=guest", "g <- setServerInfo [{", ", localhost, 200]", "g connected",
				"level=member, ip=127.0.0.1, avatar=e1", "m connected", "a <- AdminMessage [localhost guest1~guest1 connect 127.0.0.1",
				"a <- AdminMessage [localhost bob~bob connect");
		lacks(out, "banList=");
		has(run("connect m2 bob pw"), "so userlist <- newBroadcast [localhost bob~bob quit", "m2 connected");
		assertNull(((Application) host.app).clientMgr.getUserInfo(host.scope, "4"));
	}

	@Test
	public void connectRefusals() {
		run("connect a admin admin", "connect r bob pw true", "a updateChatConfig banlist evil");
		has(run("connect x", "connect x bad_name", "connect x evilbob", "a updateChatConfig banip 127.0.0.1", "connect x sam"),
				"x rejected E001\nx rejected E002\nx rejected E005", "x rejected E005");
		run("a updateChatConfig banip 10.0.0.1");
		has(run("connect x bob", "connect x admin", "connect x bob pw true", "connect x bob wrong", "connect x nobody pw"),
				"x rejected E006\nx rejected E006\nx rejected E006\nx rejected E007\nx rejected E007");
		has(run("a updateConfig AllowGuestLogin=false,AllowRegister=false", "connect x guest1", "connect x sam pw true"),
				"x rejected E003\nx rejected E004");
		run("a updateConfig AllowRegister=true");
		for (int i = 3; i <= 10; i++) {
			run("connect m" + i + " member" + i + " pw true");
		}
		has(run("connect x", "connect x admin admin"), "x rejected E000\nx rejected E000");
	}

	@Test
	public void disconnectLeavesRoomsAndPausesDrawing() throws Exception {
		run("connect a admin admin", LOBBY, "connect b bob pw true", "b joinRoom #room1 null");
		has(run("close b"), "so room1 <- roomNotice [room1, localhost bob part Lobby", "so userlist <- newBroadcast [localhost bob~bob quit",
				"a <- AdminMessage [localhost bob~bob quit");
		Field timer = DrawManager.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertTrue(((Timer) timer.get(((Application) host.app).drawMgr)).isRunning());
		run("close a");
		assertFalse(((Timer) timer.get(((Application) host.app).drawMgr)).isRunning());
	}

	@Test
	public void adminsChangePasswordsAndRemoveUsers() throws Exception {
		run("connect a admin admin", "connect r bob pw true");
		has(run("r modifyAccount pw new", "a modifyAccount wrong new", "a modifyAccount admin secret"),
				"r modifyAccount -> false\na modifyAccount -> false\na modifyAccount -> true");
		has(run("connect x admin admin", "connect y admin secret"), "x rejected E007", "y connected");
		has(run("r removeUser bob", "a removeUser Admin", "a removeUser bob", "a removeUser bob"),
				"r removeUser -> false\na removeUser -> false\na removeUser -> true\na removeUser -> false");
		assertNull(data("users/bob.dat"));
	}
}
