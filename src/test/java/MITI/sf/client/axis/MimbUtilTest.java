/*
 * Starts a SOAP server from MimbAgentStandIn once for the whole class, points one shared
 * MimbClient at it, and runs each MimbUtil operation through that client: creating temporary files
 * and folders, uploading and downloading files and trees, the OEM token call, MIMB runs and tests,
 * and request XML. Helpers write seeded random files and a small folder tree into a class-wide
 * TemporaryFolder and compare trees name by name and byte by byte. startAgent must run before any
 * test and stopAgent after all of them, since every test uses the same static server and client.
 */
package MITI.sf.client.axis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import MITI.messages.MimbAxis.SFCL;
import MITI.sf.client.axis.gen.BridgeParameterType;
import MITI.sf.client.axis.gen.BridgeRunConfigurationType;
import MITI.sf.client.axis.gen.DirectionType;
import MITI.sf.client.axis.gen.MimbAgentFault;
import MITI.sf.client.axis.gen.RunMimbType;
import mimbagent.MimbAgentStandIn;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Each job of MimbUtil through a MimbClient over SOAP to the MIMB Agent stand-in
 */
public class MimbUtilTest 
{
    /**
     * As a ClassRule the folder exists before startAgent and is deleted only after the last test,
     * so each test uses its own file names or a new folder to avoid clashing with files left by
     * other tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static SimpleAxisServer agent;
    private static MimbClient client;
    
    @BeforeClass
    public static void startAgent() throws Exception
    {
        // Port 0 lets the system choose a free port; the real port is read back from the server
        // socket so the client URL matches it.
        agent = MimbAgentStandIn.start(0);
        // The URL ends with "/" because AbstractMimbClient and MimbClient append the service names
        // ("license", "mimb", ...) directly to it.
        client = new MimbClient("http://localhost:" + agent.getServerSocket().getLocalPort() + "/axis/services/");
    }
    
    @AfterClass
    public static void stopAgent()
    {
        agent.stop();
    }
    
    private static BridgeParameterType param(String id, String value)
    {
        // The value is passed to the constructor and the id is set afterwards; the upload and
        // create calls later replace the value with the agent's path.
        BridgeParameterType param = new BridgeParameterType(value);
        param.setId(id);
        return param;
    }
    
    private static File randomFile(File file, int size) throws IOException
    {
        byte data[] = new byte[size];
        // Seeding with the size makes the content repeatable: a given size always yields the same
        // bytes.
        new Random(size).nextBytes(data);
        // Creates missing parents, e.g. the "sub" folder for "sub/b.bin".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
    
    /** A tree with a file, a subfolder with a file and an empty subfolder */
    private static File tree() throws IOException
    {
        File dir = tmp.newFolder();
        randomFile(new File(dir, "a.bin"), 3000);
        randomFile(new File(dir, "sub/b.bin"), 20);
        // The empty folder checks that an upload or download keeps folders that contain no files.
        new File(dir, "sub/empty").mkdirs();
        return dir;
    }
    
    private static void assertSameTree(File expected, File actual) throws IOException
    {
        String[] names = expected.list(), actualNames = actual.list();
        // File.list gives no fixed order, so both lists are sorted before they are compared.
        Arrays.sort(names);
        Arrays.sort(actualNames);
        assertArrayEquals(names, actualNames);
        for (String name : names)
        {
            File file = new File(expected, name);
            if (file.isDirectory())
                assertSameTree(file, new File(actual, name));
            else
                assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(actual, name).toPath()));
        }
    }
    
    @Test
    public void getOemLicenseTokenIsRefusedByLicenseServer() throws Exception
    {
        try
        {
            // The test passes only if this call throws a MimbAgentFault whose error message
            // contains "refused".
            MimbUtil.getOemLicenseToken(client, "partner-token");
            fail("token issued");
        }
        catch (MimbAgentFault fault)
        {
            // The fault text is also the assertion message, so a failure shows what the agent
            // answered.
            assertTrue(fault.getErrorMessage(), fault.getErrorMessage().contains("refused"));
        }
    }
    
    @Test
    public void createTempFileAndDirSwitchParameterToAgentPath() throws Exception
    {
        // The local path contains a separator so the test can check that the original text is kept
        // unchanged as the client-specified text.
        BridgeParameterType file = param("InputFile", "local" + File.separator + "model.xml");
        MimbUtil.createTempFile(client, file);
        assertEquals("local" + File.separator + "model.xml", file.getClientSpecifiedText());
        // Client and agent share this machine, so the agent path that replaced the value can be
        // checked locally.
        assertTrue(new File(file.get_value()).isFile());
        
        BridgeParameterType dir = param("OutputDirectory", "out");
        String dirHandle = MimbUtil.createTempDir(client, dir);
        assertEquals("out", dir.getClientSpecifiedText());
        assertTrue(new File(dir.get_value()).isDirectory());
        // Only the last name of "a/b.txt" is expected to be used: the file is created directly in
        // the folder of dirHandle, e.g. out-path/b.txt, not in out-path/a/b.txt.
        assertEquals(new File(dir.get_value(), "b.txt").getAbsolutePath(), MimbUtil.createTempFile(client, dirHandle, "a/b.txt").getFilePath());
    }
    
    @Test
    public void uploadFilePlainAndCompressed() throws Exception
    {
        File local = randomFile(new File(tmp.getRoot(), "upload.bin"), 5000);
        for (boolean compressed : new boolean[] { false, true })
        {
            // A new parameter on each pass, because uploading replaces the parameter's value with
            // the agent path.
            BridgeParameterType param = param("InputFile", local.getPath());
            MimbUtil.uploadFile(client, param, compressed);
            assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(param.get_value()).toPath()));
        }
    }
    
    @Test
    public void downloadFilePlainAndCompressed() throws Exception
    {
        File local = randomFile(new File(tmp.getRoot(), "download.bin"), 7000);
        // The handle returned by the upload is the one both downloads read from.
        String handle = MimbUtil.uploadFile(client, param("InputFile", local.getPath()));
        for (boolean compressed : new boolean[] { false, true })
        {
            // A separate target for each mode, so the compressed download cannot pass by reusing
            // the plain download's file.
            File downloaded = new File(tmp.getRoot(), "downloaded-" + compressed);
            MimbUtil.downloadFile(client, downloaded.getPath(), handle, compressed);
            assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(downloaded.toPath()));
        }
    }
    
    @Test
    public void uploadDirectoryCopiesTree() throws Exception
    {
        File tree = tree();
        BridgeParameterType param = param("InputDirectory", tree.getPath());
        MimbUtil.uploadDirectory(client, param);
        assertSameTree(tree, new File(param.get_value()));
    }
    
    @Test
    public void downloadDirectoryCopiesTree() throws Exception
    {
        File tree = tree();
        String handle = MimbUtil.uploadDirectory(client, param("InputDirectory", tree.getPath()));
        // An empty local target, so the comparison sees only what the download wrote.
        File downloaded = tmp.newFolder();
        MimbUtil.downloadDirectory(client, downloaded.getPath(), handle);
        assertSameTree(tree, downloaded);
    }
    
    private static void assertUploadDirectoryFails(File path, SFCL message) throws Exception
    {
        try
        {
            MimbUtil.uploadDirectory(client, param("InputDirectory", path.getPath()));
            fail("uploaded " + path);
        }
        catch (IOException e)
        {
            // The expected text embeds the absolute path, e.g. "Source path does not exist: "
            // followed by the full path of "missing", so MimbUtil has to report absolute paths.
            assertEquals(message.getMessage(path.getAbsolutePath()), e.getMessage());
        }
    }
    
    @Test
    public void uploadDirectoryRejectsMissingPathAndPlainFile() throws Exception
    {
        assertUploadDirectoryFails(new File(tmp.getRoot(), "missing"), SFCL.SOURCE_PATH_DOESNT_EXIST);
        assertUploadDirectoryFails(randomFile(new File(tmp.getRoot(), "plain.bin"), 10), SFCL.SOURCE_PATH_ISNT_DIR);
    }
    
    @Test
    public void executeMimbLogsEveryParameterAndFailsWithoutBridge() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Log log = new Log(new PrintStream(out, true));
        // Two parameters per bridge give four lines, each logged as "id = value".
        BridgeParameterType[] importParams = { param("a", "1"), param("b", "2") }, exportParams = { param("c", "3"), param("d", "4") };
        // fewer log lines a call than the run writes: several status calls
        assertTrue(MimbUtil.executeMimb(client, null, "ImportBridge", importParams, "ExportBridge", exportParams, log, 2, 0, null));
        for (String line : new String[] { "a = 1", "b = 2", "c = 3", "d = 4" })
            assertTrue(out.toString(), out.toString().contains(line));
        
        // An empty import bridge identifier makes the run report failure, so executeMimb must
        // return false.
        assertFalse(MimbUtil.executeMimb(client, null, "", importParams, "ExportBridge", exportParams, log, 2, 0, null));
    }
    
    @Test
    public void testMimbLogsBridgeAndDirection() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(MimbUtil.testMimb(client, "TestBridge", DirectionType.IMPORT, new BridgeParameterType[] { param("a", "1") },
        	new Log(new PrintStream(out, true)), 10, 0, null));
        // Only a substring is checked, so text before "IMPORT bridge: TestBridge" on the same line
        // does not matter.
        assertTrue(out.toString(), out.toString().contains("IMPORT bridge: TestBridge"));
    }
    
    @Test
    public void generateRunMimbRequestXmlEscapesValues() throws Exception
    {
        // disableLog is null for the import, so no disableLog element is written; for the export
        // it is TRUE.
        RunMimbType run = new RunMimbType(
        	new BridgeRunConfigurationType("ImportBridge", null, new BridgeParameterType[] { param("a", "x<y&z") }),
        	new BridgeRunConfigurationType("ExportBridge", Boolean.TRUE, new BridgeParameterType[] { param("b", "2") }) );
        String xml = MimbUtil.generateRunMimbRequestXml(run);
        // Parsing fails unless "<" and "&" in the value were escaped, so a successful parse
        // already shows the escaping.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // getTextContent joins the text of all descendants, so "ImportBridge" plus the unescaped
        // value "x<y&z" are expected; attributes add no text.
        assertEquals(xml, "ImportBridgex<y&z", doc.getElementsByTagName("import").item(0).getTextContent());
        // The export yields "ExportBridge", then "true" from disableLog, then the parameter value
        // "2".
        assertEquals(xml, "ExportBridgetrue2", doc.getElementsByTagName("export").item(0).getTextContent());
        // item(1) is the second bridgeParameter in document order, the export's one, whose id is
        // "b".
        assertEquals(xml, "b", doc.getElementsByTagName("bridgeParameter").item(1).getAttributes().getNamedItem("id").getNodeValue());
    }
}
