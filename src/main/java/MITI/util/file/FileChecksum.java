/*
 * Computes a file's MD5 as 32 lower-case hex digits, streaming the content through the digest in
 * 8192-byte blocks so memory stays fixed.
 */
package MITI.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of files
 */
public class FileChecksum 
{
    /**
     * @param file file to read
     * @return lower-case hex MD5 of the file's content
     * @throws IOException
     */
    public static String getMd5(File file)
    	throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte buffer[] = new byte[8192];
            // Reading stops when read returns -1 at end of file, so an empty file hashes zero
            // bytes.
            for (int count; (count = in.read(buffer)) > 0; )
                md5.update(buffer, 0, count);
            
            StringBuilder hex = new StringBuilder();
            // The %02x format prints a negative byte unsigned and pads it to two digits: -1 gives
            // "ff", 10 gives "0a".
            for (byte b : md5.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
