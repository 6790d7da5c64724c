/*
 * Counts ticks in the JAComm state. On each heartbeat-th tick it resets the count and, unless
 * isMgr, sends a system session. On other multiples of 5 it resubscribes and drops timed-out
 * pending sessions.
 */
package unnamed;

import com.evvirio.fix.JAComm;
import com.evvirio.fix.JFixSess;

import java.util.Iterator;
import java.util.TimerTask;

public class CommTimerTask extends TimerTask {
	final JAComm comm;

	public CommTimerTask(JAComm comm) {
		this.comm = comm;
	}

	@Override
	public void run() {
		// Exceptions are logged rather than thrown, because an uncaught one would cancel the
		// Timer.
		try {
			tick();
		} catch (Exception exception) {
			JAComm.getLog().warn(exception, exception);
		}
	}

	public void tick() {
		JAComm.setTimerState(comm, JAComm.getTimerState(comm) + 1);

		if (JAComm.getTimerState(comm) % JAComm.getHeartBeat(comm) == 0) {
			JAComm.setTimerState(comm, 0);

			if (!JAComm.isMgr(comm)) {
				// heartbeat session
				JFixSess sess = comm.NewFixSess();

				sess.setTimeOut(3);

				sess.createHead(10L);

				sess.setSys(true);

				sess.more();
			}
		} else if (JAComm.getTimerState(comm) % 5 == 0) {
			comm.timerResubs();

			if (!JAComm.isMgr(comm)) {
				// Iterates under the pending map's own lock and removes entries through the
				// iterator.
				synchronized (JAComm.getPendingSess(comm)) {
					
					Iterator itr = JAComm.getPendingSess(comm).values().iterator();
					while (itr.hasNext()) {
						if (((JFixSess) itr.next()).checkTimeOut()) {
							itr.remove();
						}
					}
				}
			}
		}
	}

}
