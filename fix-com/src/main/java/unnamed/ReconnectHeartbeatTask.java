/*
 * Performs the same per-tick send, but reads the connection from the reconnect thread's comm field
 * on each run.
 */
package unnamed;

import com.evvirio.fix.JFixSess;

import java.util.TimerTask;

class ReconnectHeartbeatTask extends TimerTask {
	final ReconnectThread thread;
	ReconnectHeartbeatTask(ReconnectThread reconnectthread) {
		thread = reconnectthread;
	}

	// sends a system heartbeat request
	public void run() {
		// Reading comm at run time uses whichever connection the thread holds at that moment.
		JFixSess sess = thread.comm.NewFixSess();
		sess.setTimeOut(3);
		sess.createHead(10L);
		sess.setSys(true);
		sess.more();
	}

}
