package unnamed;

import com.evvirio.fix.JAComm;
import com.evvirio.fix.JFixSess;

import java.util.TimerTask;

public class HeartbeatTask extends TimerTask {
	final JAComm comm;
	public HeartbeatTask(JAComm jacomm) {
		super();
		comm = jacomm;
	}

	// sends a system heartbeat request
	public void run() {
		// A new session is built on every run, so nothing carries over between beats. This runs on
		// the Timer's thread.
		JFixSess aJFixSess[] = { null };
		aJFixSess[0] = comm.NewFixSess();
		aJFixSess[0].setTimeOut(3);
		aJFixSess[0].createHead(10L);
		aJFixSess[0].setSys(true);
		aJFixSess[0].more();
		aJFixSess[0] = null;
	}
}
