package MITI.sf.client.axis;

import MITI.client.oem.OemTokenChallenge;
import MITI.messages.MimbAxis.SFCL;
import MITI.sf.client.axis.gen.AppendTemporaryFileType;
import MITI.sf.client.axis.gen.BridgeParameterType;
import MITI.sf.client.axis.gen.BridgeRunConfigurationType;
import MITI.sf.client.axis.gen.DataEncodingType;
import MITI.sf.client.axis.gen.DeleteLogFileRequest;
import MITI.sf.client.axis.gen.DirectionType;
import MITI.sf.client.axis.gen.FileItemType;
import MITI.sf.client.axis.gen.GenerateTemporaryDirectoryRequest;
import MITI.sf.client.axis.gen.GenerateTemporaryDirectoryResponse;
import MITI.sf.client.axis.gen.GenerateTemporaryFileRequest;
import MITI.sf.client.axis.gen.GenerateTemporaryFileResponse;
import MITI.sf.client.axis.gen.GetMimbExecutionStatusRequest;
import MITI.sf.client.axis.gen.GetMimbExecutionStatusResponse;
import MITI.sf.client.axis.gen.GetOemLicenseTokenChallengeRequest;
import MITI.sf.client.axis.gen.GetOemLicenseTokenRequest;
import MITI.sf.client.axis.gen.GetTemporaryFileContentRequest;
import MITI.sf.client.axis.gen.GetTemporaryFileContentType;
import MITI.sf.client.axis.gen.ListTemporaryFilesRequest;
import MITI.sf.client.axis.gen.ListTemporaryFilesResponse;
import MITI.sf.client.axis.gen.MimbAgentFault;
import MITI.sf.client.axis.gen.MimbErrorResponse;
import MITI.sf.client.axis.gen.OEMLicenseToken;
import MITI.sf.client.axis.gen.RunMimbType;
import MITI.sf.client.axis.gen.StartMimbRequest;
import MITI.sf.client.axis.gen.StartMimbResponse;
import MITI.sf.client.axis.gen.StartTestRequest;
import MITI.sf.client.axis.gen.StopMimbExecutionRequest;
import MITI.sf.client.axis.gen.TestType;
import MITI.sf.client.axis.gen.ValidationLevelType;
import MITI.sf.client.rest.MimbRest;
import MITI.util.Base64;
import MITI.util.file.FileChecksum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Mimb utility functions for top level clients 
 * 
 * @see MITI.sf.client.axis.MimbClient
 */
public class MimbUtil 
{
    /**
     * Maximum size of transfered file part in bytes
     */
    public static final int BUF_SIZE = 10 * 1024 * 1024;
    /**
     * Maximum number of tries of RPCs when server respond with temporary fail 
     */
    public static final int RESILIENCE_RETRY_COUNT = 3;
    /**
     * Timeout before retry of RPCs when server respond with temporary fail 
     */
    public static final long RESILIENCE_RETRY_TIMEOUT = 30 * 1000l; // milliseconds
    
    /**
     * Get OEM license token by authenticating with OEM partner token 
     * @param client client object
     * @param oemPartnerToken license to obtain token for
     * @return OEM license token to be used in all subsequent requests for the specified OEM partner produce
     * @throws RemoteException
     */
    public static OEMLicenseToken getOemLicenseToken(AbstractMimbClient client, String oemPartnerToken)
    	throws RemoteException
    {
        // prepare request for customer license token
        GetOemLicenseTokenChallengeRequest tokenChallengeReq = new GetOemLicenseTokenChallengeRequest(oemPartnerToken);
        // sign challenge with OEM partner license 
        String challengeRes = OemTokenChallenge.generateOemTokenChallengeResponse(
        			oemPartnerToken, client.getLicense().getOemLicenseTokenChallenge(tokenChallengeReq).getChallenge() );
        // get customer license token
        String customerLicenseToken = client.getLicense().getOemLicenseToken(
        	new GetOemLicenseTokenRequest(oemPartnerToken,challengeRes)).getTemporaryLicenseToken();
        // assemble response object
        OEMLicenseToken oemLicenseToken = new OEMLicenseToken();
        oemLicenseToken.setOemPartnerToken(oemPartnerToken);
        oemLicenseToken.setTemporaryLicenseToken(customerLicenseToken);
        return oemLicenseToken;
    }
    
    /**
     * Call remote method to create temporary file
     * @param client client object
     * @param parentDirHandle handle of temporary directory to create file in 
     * @param fileName desired file name 
     * @return file path and handle
     * @throws RemoteException
     */
    public static final GenerateTemporaryFileResponse createTempFile(AbstractMimbClient client, String parentDirHandle, String fileName) 
    	throws RemoteException
    {
    	// remove possible path from file name  
    	File file = new File(fileName);
    	// Only the last path element is sent: "a/b/c.txt" becomes "c.txt".
    	fileName = file.getName();
    	
        return client.getFileaccess().generateTemporaryFile( new GenerateTemporaryFileRequest(fileName,parentDirHandle) );
    }
    
    /**
     * Create temporary file on a server and switch bridge parameter value to file path.
     * Bridge parameter object is modified: 
     *   original value is saved in "setClientSpecifiedText" property
     *   file path is put into "_value"; the file handle is returned from the method
     * @param client client object
     * @param bridgeParam bridge configuration parameter
     * @return file handle
     * @throws RemoteException
     */
    public static final String createTempFile(AbstractMimbClient client, BridgeParameterType bridgeParam) 
    	throws RemoteException
    {
    	// create temporary file
        GenerateTemporaryFileResponse response = MimbUtil.createTempFile(client, null, bridgeParam.get_value());
        // remember client-specified file name
        bridgeParam.setClientSpecifiedText( bridgeParam.get_value() );
        // replace client-specified name to file name in temporary directory on the server  
        bridgeParam.set_value(response.getFilePath());
        
        return response.getFileHandle();
    }
    
    /**
     * The same as createTempFile() but for directory names 
     * @param client client object
     * @param bridgeParam bridge parameter with requested directory name
     * @return directory handle
     * @throws RemoteException
     */
    public static final String createTempDir(AbstractMimbClient client, BridgeParameterType bridgeParam) 
    	throws RemoteException
    {
        // As in createTempFile, only the last element of the requested path is sent as the
        // directory name.
        GenerateTemporaryDirectoryResponse response = client.getFileaccess().generateTemporaryDirectory(
        	new GenerateTemporaryDirectoryRequest(null,new File(bridgeParam.get_value()).getName()) );
        // remember client-specified file name
        bridgeParam.setClientSpecifiedText( bridgeParam.get_value() );
        // replace client-specified name to file name in temporary directory on the server
        bridgeParam.set_value(response.getFilePath());
        
        return response.getFileHandle();
    }
    
    /**
     * Upload local file content to the server.
     * @param client client object
     * @param localFileName name of local file to be uploaded
     * @param remoteFileHandle handle of previously created temporary file
     * @throws RemoteException
     * @throws IOException
     */
    public static final void uploadFile(AbstractMimbClient client, String localFileName, String remoteFileHandle) 
    	throws RemoteException, IOException
    {
    	uploadFile(client, localFileName, remoteFileHandle, false);
    }
    public static final void uploadFile(AbstractMimbClient client, String localFileName, String remoteFileHandle, boolean compressed) 
    	throws RemoteException, IOException
    {
        File localFile = new File(localFileName);
        InputStream in = new FileInputStream(localFile);
        
        try
        {
            // A compressed upload reads ten times more per portion (100 MB instead of 10 MB),
            // since each portion is zipped before sending.
            byte buffer[] = new byte[BUF_SIZE*(compressed?10:1)];
            do
            {
            	byte uploadBuffer[] = buffer;
            	// read data to buffer from file
                int readBytes = in.read(buffer);
                // An empty local file sends no append request at all, so the remote file keeps
                // whatever state it was created with.
                if (readBytes == -1)
                	break; // end of file reached
                
                if (compressed)
                    {
                	// ZIP data in buffer
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(BUF_SIZE);
                    // Each portion is zipped into its own archive with a single entry "file",
                    // matching how the download side unzips one archive per portion.
                    ZipOutputStream zos = new ZipOutputStream(baos);
                    zos.putNextEntry(new ZipEntry("file"));
                    zos.write(buffer, 0, readBytes);
                    zos.closeEntry();
                    zos.close();

                    uploadBuffer = baos.toByteArray();
                    // From here on, readBytes is the zipped size, so only the archive bytes are
                    // Base64-encoded and sent.
                    readBytes = uploadBuffer.length;
                    }

                // convert buffer to Base64 encoding
                String encodedData = Base64.encodeBytes(uploadBuffer,0,readBytes);
                
                // assign encoded portion of file content to file upload request structure and upload file 
                AppendTemporaryFileType fileData = new AppendTemporaryFileType();
                fileData.setFileHandle(remoteFileHandle);
                fileData.setDataEncoding(compressed?DataEncodingType.ZIP_BASE64:DataEncodingType.BASE64);
                // The local modification time is sent with every portion.
                fileData.setFileLastModificationTime( localFile.lastModified() );
                fileData.set_value(encodedData);
                
                // The same request object is resent on each retry. After RESILIENCE_RETRY_COUNT
                // failed tries the last RemoteException is rethrown; earlier failures are logged
                // and followed by a RESILIENCE_RETRY_TIMEOUT sleep.
                for (int tryNum=0; true; tryNum++ )
                {
                	try
	                {
	                	client.getFileaccess().appendTemporaryFile(fileData);
	                	break;
	                }
	                catch( RemoteException re )
	                {
	                	if (tryNum < RESILIENCE_RETRY_COUNT-1)
	                	{
	                        String reMsg;
	                        // MimbAgentFault carries its own error message, which is logged in
	                        // place of the generic exception text.
	                        if (re instanceof MimbAgentFault) // add more info for MIMB Agent faults to error message 
	                            reMsg = ((MimbAgentFault)re).getErrorMessage();
	                        else
	                        	reMsg = re.getMessage(); 
	                        
	                		SFCL.WRN_FAILED_TO_EXECUTE_REQUEST.log(re,reMsg);
	                		try { Thread.sleep(RESILIENCE_RETRY_TIMEOUT); } catch( InterruptedException ie ) {}
	                	}
	                	else
	                		throw re;	// too many tries made - re-trhow exception
	                }
                } // for
            } while (true); // loop is interrupted by "break"s above
        }
        finally 
        {
            // Closing in finally releases the local file even when an append fails for good.
            in.close();
        }
    }
    
    /**
     * Upload file and switch parameter to remote file path
     * @param client client object
     * @param parameter parameter to upload (its file name gets replaced with the remote file path)
     * @return file handle
     * @throws RemoteException
     * @throws IOException
     */
    public static final String uploadFile(AbstractMimbClient client, BridgeParameterType parameter) 
    	throws RemoteException, IOException
    {
    	return uploadFile(client, parameter, false);
    }
    public static final String uploadFile(AbstractMimbClient client, BridgeParameterType parameter, boolean compressed) 
    	throws RemoteException, IOException
    {
    	// prepare bridge parameter for upload 
    	String fileHandle = createTempFile(client, parameter);
    	// upload file to the server using its name saved in "setClientSpecifiedText" in the method above
    	uploadFile(client, parameter.getClientSpecifiedText(), fileHandle, compressed);
        
        return fileHandle;
    }
    
    /**
     * Upload local directory to the server by separately uploading each of its items
     * @param client client object
     * @param parameter reference to the source directory
     * @return remote directory handle
     * @throws RemoteException
     * @throws IOException
     */
    public static final String uploadDirectory(AbstractMimbClient client, BridgeParameterType parameter) 
    	throws RemoteException, IOException
    {
    	return uploadDirectory(client, parameter, false);
    }
    public static final String uploadDirectory(AbstractMimbClient client, BridgeParameterType parameter, boolean compressed) 
    	throws RemoteException, IOException
    {
    	// The remote directory is created before the local source is checked, so a missing or
    	// non-directory source fails with IOException after the remote directory already exists.
    	String dirHandle = createTempDir(client, parameter);

    	File dir = new File(parameter.getClientSpecifiedText());
    	if (!dir.exists())
    		throw new IOException( SFCL.SOURCE_PATH_DOESNT_EXIST.getMessage(dir.getAbsolutePath()) );
    	if (!dir.isDirectory())
    		throw new IOException( SFCL.SOURCE_PATH_ISNT_DIR.getMessage(dir.getAbsolutePath()) );

    	uploadFiles(client, dir, dirHandle, compressed);
        
        return dirHandle;
    }
    
    public static final void uploadFiles(AbstractMimbClient client, File localDir, String remoteDirHandle, boolean compressed) 
    	throws RemoteException, IOException
    {
    	// localDir must be an existing directory; listFiles returns null otherwise.
    	File[] localFiles = localDir.listFiles();

    	for (int fileIdx=0; fileIdx<localFiles.length; fileIdx++)
    	{
    		File localFile = localFiles[fileIdx];
    		
            // Subdirectories are recreated remotely under the parent handle and uploaded
            // recursively, so the remote tree mirrors the local one.
            if (localFile.isDirectory())
            {
            	// create directory in the server path corresponding to the local directory 
                GenerateTemporaryDirectoryResponse response = client.getFileaccess().generateTemporaryDirectory(
                	new GenerateTemporaryDirectoryRequest(remoteDirHandle,localFile.getName()) );
            	String remoteSubDirHandle = response.getFileHandle();
            	
            	// upload directory content
                uploadFiles(client, localFile, remoteSubDirHandle, compressed);
            }
            else
            {
            	// create temporary file in the server path corresponding to the local file
                GenerateTemporaryFileResponse response = MimbUtil.createTempFile(client, remoteDirHandle, localFile.getName());
                String remoteFileHandle = response.getFileHandle();
            	
            	// upload file
            	uploadFile(client, localFile.getAbsolutePath(), remoteFileHandle, compressed);
            }
    	} // for
    }
    
    /**
     * Download remote file to local file
     * @param client client object
     * @param localFileName name of destination local file 
     * @param remoteFileHandle handle of remote file to download from
     * @throws RemoteException
     * @throws IOException
     */
    public static final void downloadFile(AbstractMimbClient client, String localFileName, String remoteFileHandle) 
    	throws RemoteException, IOException
    {
    	// This overload passes 0 and "" and so never verifies length or checksum, unlike the
    	// overload that takes the compressed flag.
    	downloadFile(client, localFileName, remoteFileHandle, 0L, "", false);
    }
    public static final void downloadFile(AbstractMimbClient client, String localFileName, String remoteFileHandle, boolean compressed) 
    	throws RemoteException, IOException
    {
    	// get remote file parameters
        long length = 0;
        String checksum = "";
    	// A failed listing is swallowed: length stays 0 and checksum "", so the download still
    	// runs, unverified. Expected values are taken only when the handle lists exactly one item.
    	try
        {
            ListTemporaryFilesResponse response = client.getFileaccess().listTemporaryFiles(new ListTemporaryFilesRequest(remoteFileHandle));
            FileItemType[] items = response.getFileItem();
            if (items != null && items.length == 1)
            {
            	length = items[0].getLength();
            	checksum = items[0].getChecksum();
            }
        }
    	catch (RemoteException re) {}
           
    	downloadFile(client, localFileName, remoteFileHandle, length, checksum, compressed);
    }
    
    /**
     * Download file and compare its length and checksum to the ones specified in parameters 
     * @param client client object
     * @param localFileName name of destination local file 
     * @param remoteFileHandle handle of remote file to download from
     * @param fileLength optionally, remote file length. If not 0, it will be compared to the
     * 					 length of localFile after download
     * @param fileChecksum optionally, remote file MD5 checksum. If not empty, it will be compared to the
     * 					 checksum of localFile after download
     * @throws RemoteException
     * @throws IOException
     */
    private static final void downloadFile(AbstractMimbClient client, String localFileName, String remoteFileHandle, long fileLength, String fileChecksum, boolean compressed) 
    	throws RemoteException, IOException
    {
        File localFile = new File(localFileName);
        // Opening the stream creates or truncates the local file before the first request, so any
        // later failure leaves only the portions written so far.
        OutputStream out = new FileOutputStream(localFile);
        
        try
        {
	        // The offset advances by the bytes the server reports for each portion; the loop stops
	        // only when the server sets the end-of-file flag, not when a portion is short.
	        int offset = 0;
	        boolean isEndOfFile = false;
	        
	        while( !isEndOfFile )
	        {
	        	// read and decode file data
	        	GetTemporaryFileContentType tempFile = null;
                // Each portion gets at most RESILIENCE_RETRY_COUNT tries: with 3 tries and 30 s
                // between them, a persistent failure is rethrown after about 60 s of waiting. An
                // interrupt during the sleep is swallowed and the retry goes ahead.
                for (int tryNum=0; true; tryNum++ )
                {
                	try
	                {
	                    tempFile = client.getFileaccess().getTemporaryFileContent( 
							new GetTemporaryFileContentRequest( remoteFileHandle,offset,BUF_SIZE,
																(compressed?DataEncodingType.ZIP_BASE64:DataEncodingType.BASE64) ) );
	                    break; // fishied successfully - get ouf of "for" loop
	                }
	                catch( RemoteException re )
	                {
	                	if (tryNum < RESILIENCE_RETRY_COUNT-1)
	                	{
	                		SFCL.WRN_FAILED_TO_EXECUTE_REQUEST.log(re,re.getMessage());
	                		try { Thread.sleep(RESILIENCE_RETRY_TIMEOUT); } catch( InterruptedException ie ) {}
	                	}
	                	else
	                		throw re;	// too many tries made - re-trhow exception
	                }
                }
	            if (tempFile == null)
	            	// exception is thrown in last RPC if unable to get temp file
	            	// this is just in case something is wrong in above try/catch
	            	throw new RemoteException(SFCL.DOWNLOADING_FAILED.getMessage("file data not available"));
	            
	            DataEncodingType encoding = tempFile.getDataEncoding();
	            int readBytes = tempFile.getBytesRead();
	            isEndOfFile = tempFile.isIsEndOfFile();
	            offset += readBytes;
	            
	            if (readBytes > 0) // can apparently be 0 if this is the last part of file and its size is a multiple of BUF_SIZE
	            {
	        	    final String encodedData = tempFile.get_value();
	            	byte decodedData[] = null;
	            	
	            	if (encoding == null || DataEncodingType.BASE64.equals(encoding))
	            		// default or "BASE64": just decode
	            		decodedData = Base64.decode(encodedData);
	            	else
	            	if (DataEncodingType.ZIP_BASE64.equals(encoding))
	            	{
	            		// decode and unzip directly to output stream. ZIP stream is reused many times - need to process each portion separately
	            		byte zippedData[] = Base64.decode(encodedData);
	                    // Every ZIP_BASE64 portion is a complete archive with its own entry, so a
	                    // new stream is opened per portion rather than one stream across the whole
	                    // file. Unzipped bytes go straight to the output, and decodedData stays
	                    // null for this branch.
	                    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zippedData));
	                    zis.getNextEntry();

		            	if (zippedData.length > 0)
		            	{
	                        // The read buffer is sized to the zipped length only as a working
	                        // size; the loop keeps reading until the entry is exhausted, so larger
	                        // unzipped data is written in several passes.
	                        byte data[] = new byte[zippedData.length];
	                        do
		                    {
		                        int count = zis.read(data);
		                        if (count <= 0)
		                        	break;
		                        
		                        out.write(data, 0, count);
		                    }
		                    while( true );
		            	}
	                    
	                    zis.closeEntry();
	                    zis.close();
	            	}
	            	else
	            	if (DataEncodingType.TEXT.equals(encoding))
	        			out.write(encodedData.getBytes());
	            	else
	            		// unknown coding 
	            		throw new RemoteException( SFCL.UNSUPPORTED_ENCODING.getMessage(encoding.toString()) ); 
	            	
	            	if (decodedData != null)
	            	{
	                    int writeBytes = decodedData.length;
		            	if (writeBytes > 0)
		            			out.write(decodedData, 0, writeBytes);
	            	}
	            }
	        }
        }   
        finally
        {
    	    // The stream is flushed and closed before the checks below, so the length and MD5 are
    	    // computed over everything written.
    	    out.flush();
        	out.close();
        }
        
        // compare file length, if needed        
        if ( fileLength > 0 && fileLength != localFile.length())
        	throw new RemoteException( SFCL.DOWNLOADING_FAILED.getMessage("file lengths are different") );

        if ( !fileChecksum.isEmpty() && !fileChecksum.equals(FileChecksum.getMd5(localFile)) )
        	throw new RemoteException( SFCL.DOWNLOADING_FAILED.getMessage("file checksums are different") );
    }
    
    /**
     * Send a request for list of files in remote directory and download each of them.
     * @param client client object
     * @param localDirPath destination local directory
     * @param dirHandle handle of remote directory to download from
     * @throws RemoteException
     * @throws IOException
     */
    public static final void downloadDirectory(AbstractMimbClient client, String localDirPath, String dirHandle) 
    	throws RemoteException, IOException
    {
    	downloadDirectory(client, localDirPath, dirHandle, false);
    }
    public static final void downloadDirectory(AbstractMimbClient client, String localDirPath, String dirHandle, boolean compressed) 
    	throws RemoteException, IOException
    {
    	// request list of files in directory
        ListTemporaryFilesResponse response = client.getFileaccess().listTemporaryFiles( new ListTemporaryFilesRequest(dirHandle) );
        FileItemType[] items = response.getFileItem();

        // Only subdirectories are created while downloading; the top-level local directory is used
        // as given.
        downloadFiles(client, new File(localDirPath), items, compressed);
    }
    
    /**
     * Recursively download all files
     * @param client client object
     * @param localDir local directory to place downloaded files into
     * @param fileItems list of descriptor of files and directories to download 
     * @throws RemoteException
     * @throws IOException
     */
    private static final void downloadFiles(AbstractMimbClient client, File localDir, FileItemType[] fileItems, boolean compressed) 
    	throws RemoteException, IOException
    {
        // A null list means the remote directory is empty and nothing is written.
        if (fileItems == null)
        	return; // empty remote directory - nothing to download
        
        // download and place each file into directory specified in parameters
        for (int i=0; i<fileItems.length; i++)
        {
            String fileName = fileItems[i].getName();
            String fileHandle = fileItems[i].getFileHandle();
            if (fileItems[i].isIsDirectory())
            {
                File subDir = resolveLocalFile(localDir, fileName); 
                // The result of mkdirs is not checked; a subdirectory that cannot be created shows
                // up later as a failure to open a file inside it.
                subDir.mkdirs();
                // recursively download subdirectory
                FileItemType[] items = fileItems[i].getDirectoryContent().getFileItem();
                downloadFiles(client, subDir, items, compressed);
            }
            else
            {
            	// downlaod file
                String localFileName = resolveLocalFile(localDir, fileName).getAbsolutePath();
                // Each file is verified against the length and checksum from the listing.
                downloadFile(client, localFileName, fileHandle, fileItems[i].getLength(), fileItems[i].getChecksum(), compressed);
            }
        }
    }
    
    /**
     * Resolve name of a remote item against local directory, making sure it stays inside that directory
     * @param localDir local directory
     * @param fileName name of remote file or directory
     * @return local file
     * @throws IOException if the name points outside of the local directory
     */
    private static File resolveLocalFile(File localDir, String fileName)
    	throws IOException
    {
        // A remote item name is resolved under localDir and checked by canonical path, so names
        // with "..", absolute paths or symbolic links cannot place a file outside the target
        // directory.
        File file = new File(localDir, fileName);
        String basePath = new File(localDir, ".").getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/out2" does not pass as being
        // inside base "/out" by string prefix alone.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // The directory itself is accepted (e.g. a name of "."); anything else must lie strictly
        // below it, or IOException is thrown before anything is written.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
        	throw new IOException("File name is outside of target directory: " + fileName);
        return file;
    }
    
    private static final void initBridgeConfig( BridgeRunConfigurationType bridgeConfig, String bridgeId, boolean disableLog, BridgeParameterType[] params )
    {
        bridgeConfig.setBridgeIdentifier(bridgeId);
        // The flag is boxed because the generated type takes a Boolean.
        bridgeConfig.setDisableLog( Boolean.valueOf(disableLog) );
        bridgeConfig.setBridgeParameter(params);
    }
    
    //----------------------------------------------------------------------------------------
    // Wrapper methods for low-level calls: run and monitor MIMB executions 
    //----------------------------------------------------------------------------------------
    /**
     * Run and wait for completion of MIMB command
     * @param client client object
     * @param importId import bridge id
     * @param importParemeters import bridge parameters
     * @param exportId export bridge id
     * @param exportParemeters export bridge parameters
     * @param log log to write progress of execution to
     * @param maxLogLines maximum amount of simultaneous lines of progress logging
     * @param timeoutSeconds timeout for MIMB completion gesided by client. 0 or negative value means infinite
     * @return true if MIMB finished successfully, false if failed (e.g. error encountered) or timeed out  
     * @throws MimbErrorResponse
     * @throws RemoteException
     */
    @Deprecated
    public static final boolean executeMimb(MimbClient client, ValidationLevelType validationLevel, String importId, BridgeParameterType[] importParemeters,
    										String exportId, BridgeParameterType[] exportParemeters, Log log, int maxLogLines, int timeoutSeconds, OEMLicenseToken oemLicenseToken ) 
    	throws MimbErrorResponse, RemoteException
    {
        // start MIMB
    	StartMimbResponse mimbProcess = startMimb( client, validationLevel, importId, importParemeters, exportId, exportParemeters, oemLicenseToken );
    	String processId = mimbProcess.getMimbProcessId();
    	String logFileId = mimbProcess.getLogFileHandle();
    	
    	// wait for completion
        boolean isSuccessful = waitForMimbProcessCompletion(client, processId, log, maxLogLines, timeoutSeconds, oemLicenseToken);
        
        // delete log file
        client.getLog().deleteLogFile( new DeleteLogFileRequest(logFileId) );
        
        return isSuccessful;
	}

    /**
     * Run and wait for completion of MIMB test command
     * @param client client object
     * @param bridgeId test bridge id
     * @param direction import or export
     * @param parameters bridge parameters
     * @param log log to write progress of execution to
     * @param maxLogLines maximum amount of simultaneous lines of progress logging
     * @param timeoutSeconds timeout for test completion set by client. 0 or negative value means infinite
     * @return true if MIMB finished successfully, false if failed (e.g. error encountered) or timed out  
     * @throws MimbErrorResponse
     * @throws RemoteException
     */
    @Deprecated
    public static final boolean testMimb(MimbClient client, String bridgeId, DirectionType direction, BridgeParameterType[] parameters, Log log, int maxLogLines, int timeoutSeconds, OEMLicenseToken oemLicenseToken)
    	throws MimbErrorResponse, RemoteException
    {
        // start test
    	StartMimbResponse mimbProcess = startTest( client, bridgeId, direction, parameters, oemLicenseToken );
    	String processId = mimbProcess.getMimbProcessId();
    	String logFileId = mimbProcess.getLogFileHandle();
    	
    	// loop until MIMB is done or timed out 
        boolean isSuccessful = waitForMimbProcessCompletion(client, processId, log, maxLogLines, timeoutSeconds, oemLicenseToken);
        
        // delete log file
        client.getLog().deleteLogFile( new DeleteLogFileRequest(logFileId) );
        
        return isSuccessful;
	}
	
    /**
     * Start MIMB execution and return response.
     * Returned handles should be passed to MIM bAPI methods (e.g. log file handle to access log file) and disposed when not needed 
     * @param client client object
     * @param importId import bridge id
     * @param importParemeters import bridge parameters
     * @param exportId export bridge id
     * @param exportParemeters export bridge parameters
     * @return handles of MIMB process (used to control execution) and log file (used by Log URL) 
     * @throws MimbErrorResponse
     * @throws RemoteException
     */
    @Deprecated
    public static final StartMimbResponse startMimb(MimbClient client, ValidationLevelType validationLevel, String importId, BridgeParameterType[] importParemeters,
			    						 			String exportId, BridgeParameterType[] exportParemeters, OEMLicenseToken oemLicenseToken ) 
    	throws MimbErrorResponse, RemoteException
    {
        // prepare run request
        RunMimbType mimbConfig = new RunMimbType();
        BridgeRunConfigurationType importConfig = new BridgeRunConfigurationType();
        BridgeRunConfigurationType exportConfig = new BridgeRunConfigurationType();
        
        // start MIMB
        initBridgeConfig(importConfig, importId, false, importParemeters);
        mimbConfig.set_import(importConfig);
        initBridgeConfig(exportConfig, exportId, false, exportParemeters);
        mimbConfig.setExport(exportConfig);
        
    	return client.getMimb().startMimb( new StartMimbRequest(mimbConfig,null), oemLicenseToken );
	}
	
    /**
     * Start MIMB test and return process handle
     * @param client client object
     * @param bridgeId bridge id
     * @param direction test direction (IMPORT or EXPORT)
     * @param parameters bridge parameters
     * @return MIMB test process handle that can be passed to methods to obtain progress and log file handle to access log file, or dispose test resources  
     * @throws MimbErrorResponse
     * @throws RemoteException
     */
    @Deprecated
    public static final StartMimbResponse startTest(MimbClient client, String bridgeId, DirectionType direction, BridgeParameterType[] parameters, OEMLicenseToken oemLicenseToken ) 
    	throws MimbErrorResponse, RemoteException
    {
        // prepare run request
        TestType testConfig = new TestType();
        testConfig.setBridgeIdentifier(bridgeId);
        testConfig.setDirection(direction);
        testConfig.setBridgeParameter(parameters);
        // Tests are always run with logging enabled.
        testConfig.setDisableLog(Boolean.FALSE);
        
    	return client.getMimb().startTest( new StartTestRequest(testConfig,null), oemLicenseToken );
	}
    
    /**
     * Monitor MIMB process and write to log as long as it is running
     * @param client client object
     * @param processId MIMB process handle
     * @param log log to write progress of execution to
     * @param maxLogLines maximum amount of simultaneous lines of progress logging
     * @param timeoutSeconds timeout for MIMB completion, in seconds. <=0 means infinite wait 
     * @return true if MIMB finished without errors
     * @throws MimbErrorResponse
     * @throws RemoteException
     */
    @Deprecated
    public static final boolean waitForMimbProcessCompletion(MimbClient client, String processId, Log log, int maxLogLines, int timeoutSeconds, OEMLicenseToken oemLicenseToken)
    	throws MimbErrorResponse, RemoteException
    {
        boolean isRunning = false;
        boolean hasMoreLogs = false;
        
        long start = System.currentTimeMillis();
        
    	do // monitor MIMB progress
        {
    		// Polls follow one another with no pause in this loop; any pacing comes from the
    		// status call itself.
    		GetMimbExecutionStatusResponse mimbExecution = client.getMimb().getMimbExecutionStatus(
                    new GetMimbExecutionStatusRequest(processId,new Integer(1000),new Integer(maxLogLines)), oemLicenseToken);
        
        	isRunning = mimbExecution.isIsRunning();
	        hasMoreLogs = mimbExecution.getLog().isHasMoreLines();
	        boolean isSuccessful = mimbExecution.isIsSuccessful();
	        
	        // print MIMB log for last iteration
	        log.printMimbLog( mimbExecution.getLog() );
	        
	        // The loop ends only when the process has stopped and no log lines remain, so the
	        // final log output is printed before the result is returned.
	        if (!isRunning && !hasMoreLogs)
	        	return isSuccessful;
        	
	        // The limit is computed in long arithmetic so a large timeoutSeconds cannot overflow
	        // int; e.g. 3,000,000 s gives 3,000,000,000 ms. It is checked only after a status
	        // call, so the actual wait can run past the limit by one call.
	        if (timeoutSeconds > 0 && System.currentTimeMillis()-start > timeoutSeconds*1000L)
	        {
	            // MIMB still running after timeout: stop MIMB and exit with failure
	        	client.getMimb().stopMimbExecution( new StopMimbExecutionRequest(processId) );
	            return false;
	        }
        } while( true );
    }
    
    //--------------------------
    // REST
    //--------------------------
    public static String generateRunMimbRequestXml( RunMimbType runMimb )
    {
    	StringBuffer sb = new StringBuffer();
    	MimbRest.appendRunMimbRequest( sb, runMimb );
    	return sb.toString();
    }
}
