package MITI.sf.client.axis;

import MITI.sf.client.axis.gen.Mimb;
import MITI.sf.client.axis.gen.MimbAgentLocator;

import java.net.MalformedURLException;
import java.net.URL;
import javax.xml.rpc.ServiceException;

/**
 * Top level client of the MIMB Agent: runs MIMB and handles its log files besides licenses and temporary files
 * 
 * @see MITI.sf.client.axis.MimbUtil
 */
public class MimbClient extends AbstractMimbClient 
{
    private final Mimb mimb;
    private final MITI.sf.client.axis.gen.Log log;
    
    /**
     * Make the ports of the agent's services
     * @param servicesUrl URL of the agent's services, ending with "/", e.g. http://localhost:8080/axis/services/
     * @throws MalformedURLException
     * @throws ServiceException
     */
    public MimbClient(String servicesUrl) 
    	throws MalformedURLException, ServiceException
    {
        super(servicesUrl);
        MimbAgentLocator locator = new MimbAgentLocator();
        mimb = locator.getmimb(new URL(servicesUrl + "mimb"));
        log = locator.getlog(new URL(servicesUrl + "log"));
    }
    
    /**
     * @return port of the MIMB service
     */
    public Mimb getMimb()
    {
        return mimb;
    }
    
    /**
     * @return port of the log file service
     */
    public MITI.sf.client.axis.gen.Log getLog()
    {
        return log;
    }
}
