package MITI.sf.client.axis;

import MITI.sf.client.axis.gen.FileAccess;
import MITI.sf.client.axis.gen.License;
import MITI.sf.client.axis.gen.MimbAgentLocator;

import java.net.MalformedURLException;
import java.net.URL;
import javax.xml.rpc.ServiceException;

/**
 * Client of the MIMB Agent services that every top level client needs: licenses and temporary files
 */
public abstract class AbstractMimbClient 
{
    private final License license;
    private final FileAccess fileaccess;
    
    /**
     * Make the ports of the agent's services
     * @param servicesUrl URL of the agent's services, ending with "/", e.g. http://localhost:8080/axis/services/
     * @throws MalformedURLException
     * @throws ServiceException
     */
    protected AbstractMimbClient(String servicesUrl) 
    	throws MalformedURLException, ServiceException
    {
        MimbAgentLocator locator = new MimbAgentLocator();
        license = locator.getlicense(new URL(servicesUrl + "license"));
        fileaccess = locator.getfileaccess(new URL(servicesUrl + "fileaccess"));
    }
    
    /**
     * @return port of the license service
     */
    public License getLicense()
    {
        return license;
    }
    
    /**
     * @return port of the temporary file service
     */
    public FileAccess getFileaccess()
    {
        return fileaccess;
    }
}
