package MITI.sf.client.rest;

import MITI.sf.client.axis.gen.BridgeParameterType;
import MITI.sf.client.axis.gen.BridgeRunConfigurationType;
import MITI.sf.client.axis.gen.RunMimbType;

/**
 * MIMB requests as XML text for the agent's REST interface; element and attribute names are the WSDL's
 */
public class MimbRest 
{
    /**
     * Append RunMimb request as XML
     * @param sb buffer to append to
     * @param runMimb import and export bridges to run
     */
    public static void appendRunMimbRequest(StringBuffer sb, RunMimbType runMimb)
    {
        sb.append("<runMimb>");
        appendBridge(sb, "import", runMimb.get_import());
        appendBridge(sb, "export", runMimb.getExport());
        sb.append("</runMimb>");
    }
    
    private static void appendBridge(StringBuffer sb, String element, BridgeRunConfigurationType bridge)
    {
        if (bridge == null)
        	return;
        
        sb.append('<').append(element).append("><bridgeIdentifier>").append(escape(bridge.getBridgeIdentifier())).append("</bridgeIdentifier>");
        if (bridge.getDisableLog() != null)
            sb.append("<disableLog>").append(bridge.getDisableLog()).append("</disableLog>");
        BridgeParameterType[] params = bridge.getBridgeParameter();
        for (int i=0; params != null && i<params.length; i++)
        {
            sb.append("<bridgeParameter id=\"").append(escape(params[i].getId()));
            sb.append("\" clientSpecifiedText=\"").append(escape(params[i].getClientSpecifiedText()));
            sb.append("\">").append(escape(params[i].get_value())).append("</bridgeParameter>");
        }
        sb.append("</").append(element).append('>');
    }
    
    private static String escape(String text)
    {
        if (text == null)
        	return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
