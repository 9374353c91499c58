/*
 * Tests the admin-only settings calls through the console host: updateConfig, updateChatConfig,
 * sendBroadcast and removeNews. Each test connects admin a first, because a guest making the same
 * calls is expected to get false. The checks cover the notices sent to clients, the XML written
 * under the data folder and, after a restart, the settings read back from disk.
 */
package org.renraren.sothink;

import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class AdminTest extends HostTest {
	@Test
	public void updateConfigNoticesSavesAndReadsBack() throws Exception {
		run("connect a admin admin", "connect g guest1");
		String out = run("a updateConfig AllowPrivate=false,AllowPaper=false,AllowRename=false,timeZone=GMT+08:00,paperInterval=60");
		// One notice per changed setting is expected, each showing on or off, plus the call's true
		// result.
		has(out, "admin~admin timezone GMT+08:00", "admin~admin private off", "admin~admin whitePaper off", "admin~admin allowRename off", "-> true");
		has(run("a updateConfig AllowPaper=true"), "whitePaper on");
		// An AllowGuestLogin change sends no on/off notice, so neither token may appear.
		lacks(run("a updateConfig AllowGuestLogin=true"), "on,", "off,");
		has(run("g updateConfig AllowPaper=false"), "g updateConfig -> false");
		// timeZone is stored as CDATA while the boolean flags are plain element text.
		has(data("config.xml"), "<AllowPrivate>false</AllowPrivate>", "<timeZone><![CDATA[GMT+08:00]]></timeZone>");
		restart();
		// The reconnect after restart shows AllowPaper=true, so the later update replaced the
		// earlier false on disk.
		has(run("connect a admin admin"), "AllowPrivate=false", "AllowRename=false", "AllowPaper=true", "timeZone=GMT+08:00");
	}

	@Test
	public void timesFollowTheConfiguredZone() {
		// Picks a zone that differs from the machine's own offset so the check cannot pass by
		// formatting local time; on a GMT+08:00 machine it uses GMT-05:00.
		String zone = ZonedDateTime.now().getOffset().getTotalSeconds() == 8 * 3600 ? "GMT-05:00" : "GMT+08:00";
		run("connect a admin admin", "a updateConfig timeZone=" + zone);
		DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of(zone));
		// The minute is read before and after connecting, so a minute rollover during the call
		// still matches one of the two strings.
		String notice = "guest1~guest1 connect 127.0.0.1 console, ", before = notice + time.format(Instant.now()) + "]";
		String out = run("connect g guest1");
		assertTrue(out, out.contains(before) || out.contains(notice + time.format(Instant.now()) + "]"));
	}

	@Test
	public void chatConfigIsSavedAndInForce() throws Exception {
		run("connect a admin admin", LOBBY, "connect g guest1", "g joinRoom #room1");
		// An unknown key such as nothing returns false, and a guest cannot change chat settings.
		has(run("a updateChatConfig BanList troll", "a updateChatConfig filterwords rats", "a updateChatConfig nothing x", "g updateChatConfig banlist a"),
				"a updateChatConfig -> true\na updateChatConfig -> true\na updateChatConfig -> false\ng updateChatConfig -> false");
		run("a updateConfig AllowPaper=true");
		has(data("config.xml"), "<banList><![CDATA[troll]]></banList>", "<filterWords><![CDATA[rats]]></filterWords>");
		// trolly contains the banned word troll and is refused with E005; the filter word rats
		// becomes four asterisks, one per letter.
		has(run("connect x trolly", "g sendMessage #room1 rats 1 null"), "x rejected E005", "room1, ****, null, 1");
		// An empty banlist lifts the ban, so a new name connects again.
		has(run("a updateChatConfig banlist \"\"", "connect y yan"), "y connected");
		has(run("a updateChatConfig banip 127.0.0.1"), "-> true");
		has(data("config.xml"), "<banIP><![CDATA[127.0.0.1]]></banIP>");
		has(run("connect x xena"), "x rejected E005");
	}

	@Test
	public void broadcastsAndNews() {
		run("connect a admin admin", LOBBY, "a addRoom \"title=Den,tip=Talk,welcome=,owner=admin,maxnum=10,pass=,memberOnly=off\"",
				"open a room1", "open a room2", "connect g guest1");
		// alluser goes to the userlist shared object and is also kept as news that guest2 receives
		// at connect.
		has(run("a sendBroadcast \"Closing soon\" alluser"), "so userlist <- newBroadcast [admin~admin broadcast Closing soon");
		has(run("connect h guest2"), "news=[Welcome", "Closing soon]");
		// allroom sends one roomNotice to each open room; a #name target reaches only that room.
		has(run("a sendBroadcast Hi allroom"), "so room1 <- roomNotice [room1, admin~admin broadcast Hi", "so room2 <- roomNotice [room2, admin~admin broadcast Hi");
		String out = run("a sendBroadcast Yo #room2");
		has(out, "so room2 <- roomNotice [room2, admin~admin broadcast Yo");
		lacks(out, "room1");
		// Removing news needs admin rights and returns false once the item is gone.
		has(run("g sendBroadcast Hi alluser", "g removeNews \"Closing soon\"", "a removeNews \"Closing soon\"", "a removeNews \"Closing soon\""),
				"g sendBroadcast -> false\ng removeNews -> false\na removeNews -> true\na removeNews -> false");
		lacks(run("connect i guest3"), "Closing soon");
	}
}
