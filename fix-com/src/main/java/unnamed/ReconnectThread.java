/*
 * Re-authenticates a JAComm connection on its own thread, then resubmits its stored subscriptions
 * and service registrations and announces the reconnection. The way in depends on the connection:
 * manager connections use commProcMgr, except that a third-party one needs no exchange; otherwise
 * a non-empty certificate file selects commAuth_Cert or, with SSL, commAuth_ssl; the rest use
 * commAuth. After success the sessions in getSubsSess go back through addSubsSess and the services
 * in getRegSvcs through addRegSvc, both with true. Then timerExec runs and each JFixComm with a
 * connection event is told of the new link.
 */
package unnamed;

import com.evvirio.fix.AxEvent;
import com.evvirio.fix.AxRegSvc;
import com.evvirio.fix.JAComm;
import com.evvirio.fix.JFixComm;
import com.evvirio.fix.JFixSess;

import java.util.Iterator;

public class ReconnectThread extends Thread {
    final JAComm comm;
    
    public ReconnectThread(JAComm comm,String name)
    {
        super(name);
        this.comm=comm;
    }

    /**
     * On failed authentication the socket is closed and nothing is replayed or announced.
     */
    @Override
    public void run()
    {
    	 boolean issuccess;

        if (JAComm.isMgr(comm) == true)
        {
    				// A manager connection that is third-party counts as authenticated at once,
    				// with nothing sent.
    				if(JAComm.is3rd(comm) == true)
    				{
        				issuccess=true;
    				}
    				else
    				{
                	issuccess=comm.commProcMgr();
    				}
        }
        else if(JAComm.getCertFile(comm).length() > 0)
        {
                if(JAComm.isSsl(comm) == false)
                {
                    	issuccess=comm.commAuth_Cert();
                }
                else
                {
                        	issuccess=comm.commAuth_ssl();
                }
        } else
        {	        
            	issuccess=comm.commAuth();
        }
        if (issuccess!=true) {
            comm.CloseSocket();
            return;
        }
        // Each map is locked while it is replayed and then cleared.
        synchronized(JAComm.getSubsSess(comm))
        {
            for (Iterator iterator = JAComm.getSubsSess(comm).values().iterator(); iterator.hasNext();)
                comm.addSubsSess((JFixSess)iterator.next(), true);

            // The map is cleared only after the loop, since removing entries while iterating its
            // values view would break the iterator.
            JAComm.getSubsSess(comm).clear();
        }
        synchronized(JAComm.getRegSvcs(comm))
        {
            for (Iterator iterator1 = JAComm.getRegSvcs(comm).values().iterator(); iterator1.hasNext();)
                comm.addRegSvc((AxRegSvc)iterator1.next(), true);

            JAComm.getRegSvcs(comm).clear();
        }
        // The connection event (code 1) goes out only after sessions and services have been
        // resubmitted and timerExec has run.
        comm.timerExec();
        synchronized(JAComm.getFixComms(comm))
        {
            for (int j = 0; j < JAComm.getFixComms(comm).size(); j++)
            {
                // Each entry is cast to JFixComm, so the list must hold only JFixComm objects.
                AxEvent axevent = ((JFixComm)JAComm.getFixComms(comm).get(j)).getConnEvent();
                if (axevent != null)
                    axevent.onEvent(JAComm.getIndex(comm), 1, JAComm.getAddr(comm), JAComm.getMgrSvc(comm));
            }

        }
        JAComm.getLog().info("成功重连losap服务器" + JAComm.getAddr(comm)
                + " " + JAComm.getMgrSvc(comm) + comm.getHandleInfo());
    }

}
