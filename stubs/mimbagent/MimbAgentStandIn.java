/*
 * Stand-in for the MIMB Agent web service (MITI's server product, which can't be had here),
 * for running and testing this library; it converts no model. It keeps real temporary files
 * and log files, never issues an OEM license token (and so refuses every call that carries one),
 * and its MIMB runs and tests only write the bridges and parameters they were given to their log.
 */
package mimbagent;

import MITI.sf.client.axis.gen.AppendTemporaryFileType;
import MITI.sf.client.axis.gen.BridgeParameterType;
import MITI.sf.client.axis.gen.DataEncodingType;
import MITI.sf.client.axis.gen.DeleteLogFileRequest;
import MITI.sf.client.axis.gen.FileAccess;
import MITI.sf.client.axis.gen.FileItemType;
import MITI.sf.client.axis.gen.GenerateTemporaryDirectoryRequest;
import MITI.sf.client.axis.gen.GenerateTemporaryDirectoryResponse;
import MITI.sf.client.axis.gen.GenerateTemporaryFileRequest;
import MITI.sf.client.axis.gen.GenerateTemporaryFileResponse;
import MITI.sf.client.axis.gen.GetMimbExecutionStatusRequest;
import MITI.sf.client.axis.gen.GetMimbExecutionStatusResponse;
import MITI.sf.client.axis.gen.GetOemLicenseTokenChallengeRequest;
import MITI.sf.client.axis.gen.GetOemLicenseTokenChallengeResponse;
import MITI.sf.client.axis.gen.GetOemLicenseTokenRequest;
import MITI.sf.client.axis.gen.GetOemLicenseTokenResponse;
import MITI.sf.client.axis.gen.GetTemporaryFileContentRequest;
import MITI.sf.client.axis.gen.GetTemporaryFileContentType;
import MITI.sf.client.axis.gen.License;
import MITI.sf.client.axis.gen.ListTemporaryFilesRequest;
import MITI.sf.client.axis.gen.ListTemporaryFilesResponse;
import MITI.sf.client.axis.gen.Log;
import MITI.sf.client.axis.gen.Mimb;
import MITI.sf.client.axis.gen.MimbAgentFault;
import MITI.sf.client.axis.gen.MimbErrorResponse;
import MITI.sf.client.axis.gen.MimbLogType;
import MITI.sf.client.axis.gen.OEMLicenseToken;
import MITI.sf.client.axis.gen.RunMimbType;
import MITI.sf.client.axis.gen.StartMimbRequest;
import MITI.sf.client.axis.gen.StartMimbResponse;
import MITI.sf.client.axis.gen.StartTestRequest;
import MITI.sf.client.axis.gen.StopMimbExecutionRequest;
import MITI.sf.client.axis.gen.TestType;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The four services of the MIMB Agent, served by Axis; Axis makes an object per request, so all state is static
 */
public class MimbAgentStandIn implements License, FileAccess, Log, Mimb
{
    private static File root;
    private static final Map<String, File> FILES = Collections.synchronizedMap(new HashMap<String, File>());
    private static final Map<String, File> LOGS = Collections.synchronizedMap(new HashMap<String, File>());
    private static final Map<String, Run> RUNS = Collections.synchronizedMap(new HashMap<String, Run>());

    /** A finished MIMB run or test: its log lines, how many of them were returned, its result */
    private static class Run
    {
        final List<String> lines;
        final boolean successful;
        int nextLine;

        Run(List<String> lines, boolean successful)
        {
            this.lines = lines;
            this.successful = successful;
        }
    }

    /**
     * Serve the agent until stopped
     * @param args port to listen on, 8080 when not given
     */
    public static void main(String[] args) throws Exception
    {
        SimpleAxisServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MIMB Agent stand-in: http://localhost:" + server.getServerSocket().getLocalPort() + "/axis/services/");
        Thread.currentThread().join();
    }

    /**
     * Start serving the agent's services in a daemon thread, at http://localhost:PORT/axis/services/
     * @param port port to listen on, 0 for a free one
     * @return the running server
     */
    public static synchronized SimpleAxisServer start(int port) throws Exception
    {
        if (root == null)
            root = Files.createTempDirectory("mimbagent").toFile();
        String wsdd = new Scanner(MimbAgentStandIn.class.getResourceAsStream("/MITI/sf/client/axis/gen/deploy.wsdd"), "UTF-8").useDelimiter("\\A").next();
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(new XMLStringProvider(wsdd.replaceAll("MITI\\.sf\\.client\\.axis\\.gen\\.\\w+BindingImpl", MimbAgentStandIn.class.getName())));
        server.setServerSocket(new ServerSocket(port));
        server.start(true);
        return server;
    }

    private static String handle(Map<String, File> handles, File file)
    {
        String handle = UUID.randomUUID().toString();
        handles.put(handle, file);
        return handle;
    }

    private static File file(String handle) throws MimbAgentFault
    {
        File file = FILES.get(handle);
        if (file == null)
            throw new MimbAgentFault("Unknown file handle: " + handle);
        return file;
    }

    /** Parent directory of a new item: the one of the handle, or a new one when there is no handle */
    private static File parent(String handle) throws MimbAgentFault
    {
        if (handle != null)
            return file(handle);
        File dir = new File(root, UUID.randomUUID().toString());
        dir.mkdir();
        return dir;
    }

    //--------------------------
    // license
    //--------------------------
    public GetOemLicenseTokenChallengeResponse getOemLicenseTokenChallenge(GetOemLicenseTokenChallengeRequest body)
    {
        return new GetOemLicenseTokenChallengeResponse(UUID.randomUUID().toString());
    }

    public GetOemLicenseTokenResponse getOemLicenseToken(GetOemLicenseTokenRequest body) throws MimbAgentFault
    {
        throw new MimbAgentFault("OEM license token refused: the MIMB Agent stand-in issues no license token");
    }

    //--------------------------
    // fileaccess
    //--------------------------
    public GenerateTemporaryFileResponse generateTemporaryFile(GenerateTemporaryFileRequest body) throws MimbAgentFault
    {
        File file = new File(parent(body.getParentDirectoryHandle()), new File(body.getFileName()).getName());
        try
        {
            file.createNewFile();
        }
        catch (IOException e)
        {
            throw new MimbAgentFault(e.toString());
        }
        return new GenerateTemporaryFileResponse(file.getAbsolutePath(), handle(FILES, file));
    }

    public GenerateTemporaryDirectoryResponse generateTemporaryDirectory(GenerateTemporaryDirectoryRequest body) throws MimbAgentFault
    {
        File dir = new File(parent(body.getParentDirectoryHandle()), new File(body.getDirectoryName()).getName());
        dir.mkdir();
        return new GenerateTemporaryDirectoryResponse(dir.getAbsolutePath(), handle(FILES, dir));
    }

    public void appendTemporaryFile(AppendTemporaryFileType body) throws MimbAgentFault
    {
        File file = file(body.getFileHandle());
        try (OutputStream out = new FileOutputStream(file, true))
        {
            if (DataEncodingType.TEXT.equals(body.getDataEncoding()))
                out.write(body.get_value().getBytes());
            else
            if (DataEncodingType.ZIP_BASE64.equals(body.getDataEncoding()))
            {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(body.get_value())));
                zip.getNextEntry();
                byte buffer[] = new byte[8192];
                for (int count; (count = zip.read(buffer)) > 0; )
                    out.write(buffer, 0, count);
            }
            else
                out.write(Base64.getDecoder().decode(body.get_value()));
        }
        catch (IOException e)
        {
            throw new MimbAgentFault(e.toString());
        }
        file.setLastModified(body.getFileLastModificationTime());
    }

    public ListTemporaryFilesResponse listTemporaryFiles(ListTemporaryFilesRequest body) throws MimbAgentFault
    {
        File file = file(body.getFileHandle());
        try
        {
            return list(file.isDirectory() ? file.listFiles() : new File[] { file });
        }
        catch (IOException e)
        {
            throw new MimbAgentFault(e.toString());
        }
    }

    private static ListTemporaryFilesResponse list(File[] files) throws IOException
    {
        FileItemType[] items = new FileItemType[files.length];
        for (int i=0; i<files.length; i++)
        {
            File f = files[i];
            items[i] = f.isDirectory()
                ? new FileItemType(f.getName(), handle(FILES, f), true, 0, null, list(f.listFiles()))
                : new FileItemType(f.getName(), handle(FILES, f), false, f.length(), md5(f), null);
        }
        return new ListTemporaryFilesResponse(items);
    }

    private static String md5(File file) throws IOException
    {
        try
        {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    public GetTemporaryFileContentType getTemporaryFileContent(GetTemporaryFileContentRequest body) throws MimbAgentFault
    {
        File file = file(body.getFileHandle());
        DataEncodingType encoding = body.getDataEncoding() == null ? DataEncodingType.BASE64 : body.getDataEncoding();
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            byte data[] = new byte[(int) Math.max(0, Math.min(body.getLength(), in.length() - body.getOffset()))];
            in.seek(body.getOffset());
            in.readFully(data);
            GetTemporaryFileContentType content = new GetTemporaryFileContentType();
            content.setDataEncoding(encoding);
            content.setBytesRead(data.length);
            content.setIsEndOfFile(body.getOffset() + data.length >= in.length());
            if (DataEncodingType.TEXT.equals(encoding))
            {
                content.set_value(new String(data));
                return content;
            }
            if (DataEncodingType.ZIP_BASE64.equals(encoding))
            {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(zipped);
                zip.putNextEntry(new ZipEntry("file"));
                zip.write(data);
                zip.close();
                data = zipped.toByteArray();
            }
            content.set_value(Base64.getEncoder().encodeToString(data));
            return content;
        }
        catch (IOException e)
        {
            throw new MimbAgentFault(e.toString());
        }
    }

    //--------------------------
    // log
    //--------------------------
    public void deleteLogFile(DeleteLogFileRequest body) throws MimbAgentFault
    {
        File log = LOGS.remove(body.getLogFileHandle());
        if (log == null)
            throw new MimbAgentFault("Unknown log file handle: " + body.getLogFileHandle());
        log.delete();
    }

    //--------------------------
    // mimb
    //--------------------------
    private static void refuse(OEMLicenseToken oemLicenseToken) throws MimbErrorResponse
    {
        if (oemLicenseToken != null)
            throw new MimbErrorResponse("OEM license token refused: the MIMB Agent stand-in issues and accepts no license token");
    }

    /** Write a bridge and its parameters to the log; true when the bridge identifier is given */
    private static boolean logBridge(List<String> lines, String title, String bridgeId, BridgeParameterType[] params)
    {
        lines.add(title + ": " + bridgeId);
        for (int i=0; params != null && i<params.length; i++)
            lines.add("  " + params[i].getId() + " = " + params[i].get_value());
        return bridgeId != null && !bridgeId.isEmpty();
    }

    /** Finish a run at once: write its log file and keep its result */
    private static StartMimbResponse finish(List<String> lines, boolean successful) throws MimbErrorResponse
    {
        if (!successful)
            lines.add("ERROR: bridge identifier is missing");
        lines.add(successful ? "MIMB run succeeded" : "MIMB run failed");
        File log = new File(root, UUID.randomUUID() + ".log");
        try
        {
            Files.write(log.toPath(), lines);
        }
        catch (IOException e)
        {
            throw new MimbErrorResponse(e.toString());
        }
        String processId = UUID.randomUUID().toString();
        RUNS.put(processId, new Run(lines, successful));
        return new StartMimbResponse(processId, handle(LOGS, log));
    }

    public StartMimbResponse startMimb(StartMimbRequest body, OEMLicenseToken oemLicenseToken) throws MimbErrorResponse
    {
        refuse(oemLicenseToken);
        RunMimbType run = body.getRunMimb();
        List<String> lines = new ArrayList<String>();
        boolean successful = logBridge(lines, "Import bridge", run.get_import().getBridgeIdentifier(), run.get_import().getBridgeParameter())
            & logBridge(lines, "Export bridge", run.getExport().getBridgeIdentifier(), run.getExport().getBridgeParameter());
        return finish(lines, successful);
    }

    public StartMimbResponse startTest(StartTestRequest body, OEMLicenseToken oemLicenseToken) throws MimbErrorResponse
    {
        refuse(oemLicenseToken);
        TestType test = body.getTest();
        List<String> lines = new ArrayList<String>();
        return finish(lines, logBridge(lines, "Test of " + test.getDirection() + " bridge", test.getBridgeIdentifier(), test.getBridgeParameter()));
    }

    private static Run run(String processId) throws MimbErrorResponse
    {
        Run run = RUNS.get(processId);
        if (run == null)
            throw new MimbErrorResponse("Unknown MIMB process: " + processId);
        return run;
    }

    public GetMimbExecutionStatusResponse getMimbExecutionStatus(GetMimbExecutionStatusRequest body, OEMLicenseToken oemLicenseToken) throws MimbErrorResponse
    {
        refuse(oemLicenseToken);
        Run run = run(body.getMimbProcessId());
        synchronized (run)
        {
            int count = run.lines.size();
            int end = body.getMaxLogLines() == null ? count : Math.min(count, run.nextLine + body.getMaxLogLines().intValue());
            String[] lines = run.lines.subList(run.nextLine, end).toArray(new String[0]);
            run.nextLine = end;
            return new GetMimbExecutionStatusResponse(false, run.successful, new MimbLogType(end < count, lines));
        }
    }

    public void stopMimbExecution(StopMimbExecutionRequest body) throws MimbErrorResponse
    {
        run(body.getMimbProcessId());
        RUNS.remove(body.getMimbProcessId());
    }
}
