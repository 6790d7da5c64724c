package unnamed;

import com.evvirio.fix.JFixSess;

import java.util.TimerTask;

class ReconnectHeartbeatTask extends TimerTask {
	final ReconnectThread thread;
	ReconnectHeartbeatTask(ReconnectThread reconnectthread) {
		super();
		thread = reconnectthread;
	}

	// sends a system heartbeat request
	public void run() {
		JFixSess aJFixSess[] = { null };
		// This is the same beat as HeartbeatTask. It reaches the connection through the owning
		// thread's comm and builds a new session on each run.
		aJFixSess[0] = thread.comm.NewFixSess();
		aJFixSess[0].setTimeOut(3);
		aJFixSess[0].createHead(10L);
		aJFixSess[0].setSys(true);
		aJFixSess[0].more();
		aJFixSess[0] = null;
	}

}
