package org.renraren.sothink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;

import gateway.Gateway;

/** Program 003: part 001's Application with part 003's Config. */
public class ConfigTest extends HostTest {
	static final String LOCKED = "a addRoom \"title=Lobby,tip=Talk,welcome=,owner=admin,maxnum=10,pass=door,memberOnly=off\"";
	static final String LOG = LocalDate.now(ZoneOffset.UTC) + ".xml";

	@Test
	public void startWritesSettingsAndReadsThemBack() throws Exception {
		has(data("config.xml"), "<SavePrivateMsg>false</SavePrivateMsg>", "<banList><![CDATA[fuck]]></banList>");
		has(run("connect a admin admin"), "news=[Welcome to Bluebird Video Chat!");
		run(LOCKED, "a updateConfig AllowRegister=false,timeZone=GMT+02:00");
		restart();
		has(run("connect a admin admin"), "AllowRegister=false", "timeZone=GMT+02:00", "title=Lobby", "password=door");
	}

	@Test
	public void connectRefusalsDecidedBySettings() {
		run("connect a admin admin", "a updateChatConfig banlist EviL");
		has(run("connect x eVilbob", "a updateChatConfig banip 127.0.0.1", "connect y sam"), "x rejected E005", "y rejected E005");
		has(run("a updateChatConfig banip 10.0.0.1", "a updateConfig AllowGuestLogin=false,AllowRegister=false", "connect x sam", "connect x sam pw true"),
				"x rejected E003\nx rejected E004");
		has(run("a updateChatConfig banlist \"\"", "a updateConfig AllowGuestLogin=true", "connect g guest1"), "g connected");
	}

	@Test
	public void messagesAreFilteredAndLogged() throws Exception {
		run("connect a admin admin", LOCKED, "a updateChatConfig filterwords \"darn,[ab],?\"", "connect b bob pw true", "b joinRoom #room1 door");
		has(run("b sendMessage #room1 \"DARN it, a [ab] b?\" 1 null"), "room1, **** it, a [ab] b*, null, 1");
		has(data("messages/room1/" + LOG), "bob [127.0.0.1] :**** it");
		run("b sendMessage admin hush null 1");
		assertNull(data("messages/private/" + LOG));
		run("a updateConfig SavePrivateMsg=true", "b sendMessage admin psst null 1");
		has(data("messages/private/" + LOG), "bob [127.0.0.1] to admin:psst");
	}

	@Test
	public void roomsAreSavedAndEmptyFieldsRefused() throws Exception {
		run("connect a admin admin");
		has(run(LOCKED.replace("title=Lobby", "title="), LOCKED.replace("tip=Talk", "tip="), LOCKED.replace("owner=admin", "owner="), LOCKED,
				"a addRoom \"title=Den,tip=Ours,welcome=Hi,owner=admin,maxnum=5,pass=,memberOnly=on\""),
				"a addRoom -> -1\na addRoom -> -1\na addRoom -> -1", "a addRoom -> 1", "a addRoom -> 2");
		has(run("a updateRoom \"rid=1,title=,tip=Talk,welcome=,maxnum=5,pass=,memberOnly=off\"", "a updateRoom \"rid=1,title=Hall,tip=Talk,welcome=,maxnum=5,pass=,memberOnly=off\""),
				"a updateRoom -> false\n", "a updateRoom -> true");
		has(data("rooms/1.xml"), "Hall");
		has(run("a removeRoom 2"), "a removeRoom -> true");
		assertNull(data("rooms/2.xml"));
		restart();
		String out = run("connect a admin admin");
		has(out, "title=Hall");
		lacks(out, "title=Den");
		assertEquals("11.xml", removeRoomAfterNamesake("1.xml"));
	}

	@Test
	public void chatConfigStaysAfterUpdateConfig() throws Exception {
		run("connect a admin admin", "a updateChatConfig banlist troll,spam", "a updateChatConfig filterwords rats", "a updateConfig AllowPaper=false");
		has(data("config.xml"), "<banList><![CDATA[troll,spam]]></banList>", "<filterWords><![CDATA[rats]]></filterWords>", "<AllowPaper>false</AllowPaper>");
		restart();
		has(run("connect x spammer"), "x rejected E005");
	}

	@Test
	public void newsAndWhoSeesTheSettings() {
		run("connect a admin admin", LOCKED);
		has(run("a sendBroadcast Sale alluser", "connect b bob pw true"), "Support members; we will try our best to serve for you., Sale]", "password=true");
		lacks(run("connect c carl pw true"), "SavePrivateMsg", "banList", "password=door");
		has(run("a removeNews Sale", "connect d dan pw true"), "a removeNews -> true");
		lacks(run("connect e eve pw true"), "Sale");
		has(run("close b", "close c", "close d", "connect f admin admin"), "SavePrivateMsg=false", "banList=null", "password=door");
	}

	@Test
	public void chatLogsGoToTheGatewayInRemoteMode() throws Exception {
		ByteArrayOutputStream logs = new ByteArrayOutputStream();
		Gateway gateway = new Gateway(0, new PrintStream(logs, true), "bob:pw:member");
		try {
			run("connect a admin admin", LOCKED, "a updateConfig SavePrivateMsg=true,database=remote,remoteURL=http://127.0.0.1:" + gateway.port()
					+ "/,remoteCLASSPATH=chat.Users", "connect b bob pw", "b joinRoom #room1 door", "b sendMessage #room1 hello 1 null", "b sendMessage admin psst null 1");
			has(logs.toString(), "saveChatLog [room1, 127.0.0.1, bob, hello]", "saveChatLog [admin, 127.0.0.1, bob, psst]");
			assertNull(data("messages/room1/" + LOG));
			assertNull(data("messages/private/" + LOG));
		} finally {
			gateway.stop();
		}
	}
}
