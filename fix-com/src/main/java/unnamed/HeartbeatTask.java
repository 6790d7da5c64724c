/*
 * On each timer tick, opens a new session on the held connection and sends a system-flagged
 * message through it.
 */
package unnamed;

import com.evvirio.fix.JAComm;
import com.evvirio.fix.JFixSess;

import java.util.TimerTask;

public class HeartbeatTask extends TimerTask {
	final JAComm comm;
	public HeartbeatTask(JAComm jacomm) {
		comm = jacomm;
	}

	// sends a system heartbeat request
	public void run() {
		JFixSess sess = comm.NewFixSess();
		sess.setTimeOut(3);
		sess.createHead(10L);
		sess.setSys(true);
		sess.more();
	}
}
