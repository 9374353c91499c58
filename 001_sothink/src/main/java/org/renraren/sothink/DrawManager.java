/*
 * Runs a repeating countdown for a shared drawing board held in the shared object "drawSo". A
 * Swing Timer calls actionPerformed every tickSeconds. Each call lowers remainingTicks and
 * publishes the seconds left as "time"; when the count reaches zero it also clears the board and
 * sends "clearPaper" to clients. clearPaper performs the same reset on demand, and setTime changes
 * the round length used from the next reset on.
 */
package org.renraren.sothink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

import org.renraren.server.api.IScope;
import org.renraren.server.api.ScopeUtils;
import org.renraren.server.api.so.ISharedObject;
import org.renraren.server.api.so.ISharedObjectService;

public class DrawManager implements ActionListener {
	private IScope scope;
	private Timer timer;

	/**
	 * Ticks left in the current round; with the defaults of 40 ticks of 5 seconds, a round lasts
	 * 200 seconds.
	 */
	private int remainingTicks;
	private int ticksPerRound = 40;
	private int tickSeconds = 5;

	public DrawManager(IScope scope) {
		this.scope = scope;
		this.remainingTicks = this.ticksPerRound;
		this.timer = new Timer(this.tickSeconds * 1000, this);
	}

	/**
	 * Only resets the counter; it neither starts the timer nor notifies clients.
	 */
	public void startRun() {
		this.remainingTicks = this.ticksPerRound;
	}

	public void start() {
		if (this.timer.isRunning()) {
			return;
		}

		this.timer.start();
	}

	public void pause() {
		if (!this.timer.isRunning()) {
			return;
		}

		this.timer.stop();
	}

	public int getTime() {
		return this.ticksPerRound * this.tickSeconds;
	}

	/**
	 * Clamps to 30..1000 seconds, then converts to whole ticks rounding down: 47 gives 9 ticks, so
	 * getTime then reports 45, and 10 becomes 30, or 6 ticks. The running round keeps its
	 * remaining count until the next reset.
	 */
	public void setTime(int time) {
		if(time <= 30)
			time = 30;
		if(time > 1000)
			time = 1000;
		this.ticksPerRound = (time / this.tickSeconds);
	}

	public boolean clearPaper(){
		ISharedObject so = getSharedObject(this.scope, "drawSo");
        so.clear();
        this.remainingTicks = this.ticksPerRound;
        //通知所有用户清屏
        ArrayList msgInfo = new ArrayList();
        msgInfo.add("do");
        so.sendMessage("clearPaper", msgInfo);
        return true;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		ISharedObject so = getSharedObject(this.scope, "drawSo");
		// The counter is decremented before the check, so a 40-tick round clears on the 40th
		// callback and the published time restarts at the full round.
		this.remainingTicks -= 1;
		if (this.remainingTicks <= 0) {
			//清屏
			so.clear();
			this.remainingTicks = this.ticksPerRound;
			//通知所有用户清屏
			ArrayList msgInfo = new ArrayList();
			msgInfo.add("do");
			so.sendMessage("clearPaper", msgInfo);
		}

		so.setAttribute("time", this.remainingTicks * tickSeconds);
	}

	private static ISharedObject getSharedObject(IScope scope, String name) {
		ISharedObjectService service = (ISharedObjectService) ScopeUtils.getScopeService(scope, ISharedObjectService.class, false);
		return service.getSharedObject(scope, name, false);
	}


}
