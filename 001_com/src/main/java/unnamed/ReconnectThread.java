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

        if (JAComm.a_8(comm) == true)
        {
    				if(JAComm.b_3(comm) == true)
    				{
        				issuccess=true;
    				}
    				else
    				{
                	issuccess=comm.commProcMgr();
    				}
        }
        else if(JAComm.a_10(comm).length() > 0)
        {
                if(JAComm.c(comm) == false)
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
        // Each map is locked while it is replayed and then cleared. The loop's update clause calls
        // comm.a only after the body has taken the next session.
        synchronized(JAComm.b_4(comm))
        {
            JFixSess s;
            for (Iterator iterator = JAComm.b_4(comm).values().iterator(); iterator.hasNext(); comm.a(s, true))
                s = (JFixSess)iterator.next();

            JAComm.b_4(comm).clear();
        }
        synchronized(JAComm.c_2(comm))
        {
            AxRegSvc axregsvc;
            for (Iterator iterator1 = JAComm.c_2(comm).values().iterator(); iterator1.hasNext(); comm.addRegSvc(axregsvc, true))
                axregsvc = (AxRegSvc)iterator1.next();

            JAComm.c_2(comm).clear();
        }
        // The connection event (code 1) goes out only after sessions and services have been
        // resubmitted and timerExec has run.
        comm.timerExec();
        synchronized(JAComm.a_11(comm))
        {
            for (int j = 0; j < JAComm.a_11(comm).size(); j++)
            {
                AxEvent axevent = ((JFixComm)JAComm.a_11(comm).get(j)).getConnEvent();
                if (axevent != null)
                    axevent.onEvent(JAComm.c_3(comm), 1, JAComm.b_5(comm), JAComm.c_4(comm));
            }

        }
        JAComm.a_7().info((new StringBuilder("成功重连losap服务器"))
                .append(JAComm.b_5(comm))
                .append(" ").append(JAComm.c_4(comm))
                .append(comm.getHandleInfo()).toString());
    }

}
