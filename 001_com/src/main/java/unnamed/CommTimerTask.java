package unnamed;

import com.evvirio.fix.JAComm;
import com.evvirio.fix.JFixSess;

import java.util.Iterator;
import java.util.TimerTask;

public class CommTimerTask extends TimerTask {
	final JAComm comm;

	public CommTimerTask(JAComm comm) {
		super();
		this.comm = comm;
	}

	@Override
	public void run() {
		// Catching everything keeps one failing tick from killing the Timer thread and stopping
		// later ticks.
		try {
			tick();
		} catch (Exception exception) {
			JAComm.a_7().warn(exception, exception);
		}
		return;
	}

	public void tick() {
		JAComm owner = comm;

		JAComm.a(owner, JAComm.a(owner) + 1);

		if (JAComm.a(comm) % JAComm.b(comm) == 0) {
			JAComm resetOwner = comm;

			JAComm.a(resetOwner, 0);

			if (!JAComm.a_8(comm)) {
				// heartbeat session
				JFixSess sess = comm.NewFixSess();

				sess.setTimeOut(3);

				sess.createHead(10L);

				sess.setSys(true);

				sess.more();

				Object proc = null;
			}
		} else if (JAComm.a(comm) % 5 == 0) {
			comm.timerResubs();

			if (!JAComm.a_8(comm)) {
				synchronized (JAComm.a_9(comm)) {
					
					// Expired sessions are removed through the iterator while the map is locked,
					// so other threads never see it change mid-walk.
					Iterator itr = JAComm.a_9(comm).values().iterator();
					while (itr.hasNext()) {
						if (((JFixSess) itr.next()).checkTimeOut()) {
							itr.remove();
						}
					}
				}
			}
		}

		return;
	}

}
