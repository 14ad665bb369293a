package MITI.messages.MimbAxis;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Messages of the MIMB Agent client
 */
public enum SFCL 
{
    WRN_FAILED_TO_EXECUTE_REQUEST("Failed to execute request, trying again: {0}"),
    SOURCE_PATH_DOESNT_EXIST("Source path does not exist: {0}"),
    SOURCE_PATH_ISNT_DIR("Source path is not a directory: {0}"),
    DOWNLOADING_FAILED("Downloading failed: {0}"),
    UNSUPPORTED_ENCODING("Unsupported data encoding: {0}");
    
    private static final Logger LOGGER = Logger.getLogger(SFCL.class.getName());
    private final String text;
    
    private SFCL(String text)
    {
        this.text = text;
    }
    
    /**
     * @param args values of the message's arguments
     * @return message text with arguments filled in
     */
    public String getMessage(Object... args)
    {
        return MessageFormat.format(text, args);
    }
    
    /**
     * Write message as a warning
     * @param throwable cause of the warning
     * @param args values of the message's arguments
     */
    public void log(Throwable throwable, Object... args)
    {
        LOGGER.log(Level.WARNING, getMessage(args), throwable);
    }
}
