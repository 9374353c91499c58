/*
 * Runs program 001 against an in-process Gateway, so logins, registrations, password changes and
 * chat logs go to it and not to local files. The gateway starts on port 0 with two accounts and
 * reports its port, and setup points the config at it. logs captures what the gateway receives.
 */
package org.renraren.sothink;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

/** Program 001 with its users at the remote gateway. */
public class RemoteTest extends HostTest {
	private final ByteArrayOutputStream logs = new ByteArrayOutputStream();
	private Gateway gateway;

	@Before
	public void remote() throws Exception {
		gateway = new Gateway(0, new PrintStream(logs, true), "boss:pw:admin", "bob:pw:member");
		// Setting database=remote sends account checks to the gateway URL; a is closed so each
		// test starts with no one connected.
		run("connect a admin admin", "a updateConfig database=remote,remoteURL=http://127.0.0.1:" + gateway.port() + "/,remoteCLASSPATH=chat.Users", "close a");
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void loginAndRegistrationAtTheGateway() {
		has(run("connect k boss pw", "k addRoom \"title=Lobby,tip=Talk,welcome=,owner=boss,maxnum=10,pass=,memberOnly=off\""), "level=admin", "k addRoom -> 1");
		// The local admin account no longer logs in, because accounts now come from the gateway; a
		// guest still connects.
		has(run("connect x bob wrong", "connect x bob", "connect x admin admin", "connect g guest7"), "x rejected E007\nx rejected E006\nx rejected E007", "g connected");
		// A registration made at the gateway logs in afterwards, and registering the same name
		// again gives E006.
		has(run("connect n nina pw true", "close n", "connect n2 nina pw", "connect x nina pw true"), "level=member", "n2 connected", "x rejected E006");
		// A second login to bob closes the first connection.
		has(run("connect b bob pw", "connect b2 bob pw"), "b closed", "bob~bob quit", "b2 connected");
	}

	@Test
	public void passwordChangeAtTheGateway() {
		has(run("connect b bob pw", "b modifyAccount wrong new", "b modifyAccount pw new"),
				"b <- modifyAccountResult [false]", "b <- modifyAccountResult [true]");
		has(run("close b", "connect x bob pw", "connect b bob new"), "x rejected E007", "b connected");
	}

	@Test
	public void chatLogsGoToTheGateway() throws Exception {
		run("connect k boss pw", "k addRoom \"title=Lobby,tip=Talk,welcome=,owner=boss,maxnum=10,pass=,memberOnly=off\"", "connect b bob pw",
				"b joinRoom #room1", "b sendMessage #room1 hello 1 null", "b sendMessage boss psst null 1");
		// Room and private messages both reach the gateway's saveChatLog.
		has(logs.toString(), "saveChatLog [room1, bob, hello]", "saveChatLog [boss, bob, psst]");
		// No local message log is written while logs go to the gateway.
		assertTrue(new java.io.File(webapp, "data/messages").list().length == 0);
	}
}
