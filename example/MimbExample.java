import MITI.sf.client.axis.Log;
import MITI.sf.client.axis.MimbClient;
import MITI.sf.client.axis.MimbUtil;
import MITI.sf.client.axis.gen.BridgeParameterType;
import MITI.sf.client.axis.gen.BridgeRunConfigurationType;
import MITI.sf.client.axis.gen.RunMimbType;

import java.io.File;

/**
 * Example: upload a file or folder as the import bridge's input, run MIMB, download the export bridge's output folder
 */
public class MimbExample 
{
    /**
     * @param args services URL of the agent, local file or folder to import, local folder for the output ("output" when not given)
     */
    public static void main(String[] args) throws Exception
    {
        MimbClient client = new MimbClient(args[0]);
        File input = new File(args[1]);
        File output = new File(args.length > 2 ? args[2] : "output");
        
        BridgeParameterType inputParam = new BridgeParameterType(input.getPath());
        inputParam.setId(input.isDirectory() ? "InputDirectory" : "InputFile");
        if (input.isDirectory())
            MimbUtil.uploadDirectory(client, inputParam);
        else
            MimbUtil.uploadFile(client, inputParam);
        
        BridgeParameterType outputParam = new BridgeParameterType(output.getName());
        outputParam.setId("OutputDirectory");
        String outputHandle = MimbUtil.createTempDir(client, outputParam);
        
        RunMimbType run = new RunMimbType(
            new BridgeRunConfigurationType("ImportBridge", Boolean.FALSE, new BridgeParameterType[] { inputParam }),
            new BridgeRunConfigurationType("ExportBridge", Boolean.FALSE, new BridgeParameterType[] { outputParam }) );
        boolean successful = MimbUtil.executeMimb(client, null, run.get_import().getBridgeIdentifier(), run.get_import().getBridgeParameter(),
            run.getExport().getBridgeIdentifier(), run.getExport().getBridgeParameter(), new Log(System.out), 100, 60, null);
        System.out.println("MIMB successful: " + successful);
        
        output.mkdirs();
        MimbUtil.downloadDirectory(client, output.getPath(), outputHandle);
        System.out.println("Output downloaded to " + output.getAbsolutePath());
        
        System.out.println(MimbUtil.generateRunMimbRequestXml(run));
    }
}
