package MITI.sf.client.axis;

import MITI.sf.client.axis.gen.MimbLogType;

import java.io.PrintStream;

/**
 * Log of MIMB executions: writes the lines of a MIMB log to a stream
 */
public class Log 
{
    private final PrintStream out;
    
    /**
     * @param out stream to write the log lines to
     */
    public Log(PrintStream out)
    {
        this.out = out;
    }
    
    /**
     * Print each line of a MIMB log
     * @param mimbLog lines of MIMB log returned by MIMB execution status request
     */
    public void printMimbLog(MimbLogType mimbLog)
    {
        String[] lines = mimbLog.getLine();
        if (lines == null)
        	return; // no new lines
        
        for (int i=0; i<lines.length; i++)
            out.println(lines[i]);
    }
}
