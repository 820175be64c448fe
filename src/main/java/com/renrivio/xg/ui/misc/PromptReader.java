package com.renrivio.xg.ui.misc;

import com.renrivio.xg.ui.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an interactive text stream until one of several prompts shows up. An error prefix in the
 * stream is turned into an IOException whose message comes from ErrorLookup.
 */
public class PromptReader
{
    /**
     * Prompt ids are the 1-based index of the matched pattern, so the first pattern gives
     * FIRST_PROMPT_FOUND. NO_PROMPT_FOUND is the result's default.
     */
    public static final int NO_PROMPT_FOUND = 0;
    public static final int FIRST_PROMPT_FOUND = 1;
    public static final int SECOND_PROMPT_FOUND = 2;
    public static final int THIRD_PROMPT_FOUND = 3;
    
    //match types used by readLineBytes and the match helpers
    public static final int PATTERN_MATCH = 0;
    /**
     * PATTERN_MATCH requires the data read so far to end with a String or byte[] pattern, or a
     * Pattern to match the whole text. PATTERN_FIND accepts a hit anywhere.
     */
    public static final int PATTERN_FIND = 1;
    
    private static final Logger logger = Logger.getInstance();
    private static final String className = PromptReader.class.getName();
    
    
    /**
     * Holds the prompt id and text from readLineBytes. It stays id 0 with empty lines until set.
     */
    public static class AlternatePromptResult
    {
        protected int detectedPromptId = 0;
        protected String lines = "";
        
        public int getDetectedPromptId()
        {
            return detectedPromptId;
        }
        public void setDetectedPromptId(int detectedPromptId)
        {
            this.detectedPromptId = detectedPromptId;
        }
        public String getLines()
        {
            return lines;
        }
        public void setLines(String lines)
        {
            this.lines = lines;
        }
    }
    
    
    //extracts error information from a buffer of streamed input
    public static String extractErrorMessage(String lines)
    {
        
        // When no error prefix is present the descriptor is "", and that is still passed to
        // ErrorLookup.
        String errorDesc = extractErrorDescriptor(lines);
        return ErrorLookup.lookupError(errorDesc);
    }
    
    
    private static String readTillEndOfErrMessage(InputStream is) throws IOException
    {
        // An error message runs up to the first "." after it, so an ends-with match on "." stops
        // right after that dot. If the stream ends first, the end-of-stream IOException is thrown
        // instead.
        AlternatePromptResult res = PromptReader.readLineBytes(is, ".", PATTERN_MATCH);
        String errMsg = res.getLines();
        logger.log(Logger.DEBUG, className, "Read additional err msg lines: <" + errMsg + ">");
        return errMsg;
    }
    
    
    /**
     * Defaults to PATTERN_MATCH, so a prompt must be at the end of the data read.
     */
    public static AlternatePromptResult readLineBytes(InputStream is, Object[] promptStrings)
                                                            throws IOException
    {
        return readLineBytes(is, promptStrings, PATTERN_MATCH);
    }
    
    // used to match one prompt string
    public static AlternatePromptResult readLineBytes(InputStream is, Object promptString, 
                                                      int matchtype) throws IOException
    {
        Object[] patterns = { promptString };
        return readLineBytes(is, patterns, matchtype);
    }    
    
    //Returns the number of the matched pattern plus the characters read so far.
    //Throws an IOException if an error prefix is found or the end of stream is
    //reached without finding any pattern.
    //Each pattern can be a String, a Pattern or a byte[]
    public static AlternatePromptResult readLineBytes(InputStream is, Object[] patterns, 
                                                int matchtype) throws IOException
    {
        AlternatePromptResult res = new AlternatePromptResult();
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        // Reading one byte per call means matching runs after every byte and nothing past the
        // prompt is taken from the stream. The next read then starts right after the prompt.
        byte[] buffer = new byte[1]; // deliberately buffering one byte at a time
                                     // to facilitate matches
        int bytesRead = 0;
        
        int i;
        while ( (bytesRead = is.read(buffer)) != -1)
        {
            bos.write(buffer, 0, bytesRead);
            
            //extract all data written so far and check against patterns
            byte[] dataRead = bos.toByteArray();
            
            // When several patterns match the same data, the lowest index wins.
            for (i = 0; i < patterns.length; i++)
            {
                //generic handling for pattern search
                
                //first check for error pattern anywhere in output (this is common to all patterns)
                if (PromptReader.genericMatch(TunnelConstants.ERROR_PREFIX, dataRead, PATTERN_FIND))
                {
                    logger.log(Logger.INFORMATION, className, "Found error prefix");
                    //read additional data up to the terminating "." and extract details
                    String errLines = PromptReader.readTillEndOfErrMessage(is);
                    // The data already read is put in front so the error prefix is in the text
                    // that extractErrorDescriptor searches.
                    errLines = new String(dataRead, "UTF-8") + errLines;
                    throw new IOException(extractErrorMessage(errLines));
                }
                
                //now try to match search patterns
                if (PromptReader.genericMatch(patterns[i], dataRead, matchtype))
                {
                    logger.log(Logger.DEBUG, className, "Matched search pattern");
                    res.setDetectedPromptId(i + 1);
                    
                    if (patterns[i] instanceof byte[])
                    {
                        byte[] pattern = (byte[]) patterns[i];
                        // For byte[] patterns the last pattern.length bytes are cut from the
                        // returned text. For example, "abc\r\n" with pattern "\r\n" gives "abc".
                        // String and Pattern hits stay in the text.
                        res.setLines(new String(dataRead, 0, dataRead.length-pattern.length,"UTF-8"));
                    }
                    else
                    {
                        res.setLines(new String(dataRead, "UTF-8"));
                    }
                    return res;
                }
            }
        }
        
        //End of stream reached without search pattern being found
        throw new IOException("_InternalError: Reached end of stream before finding search pattern");
    }  
    
    public static boolean stringMatch(String pattern, byte[] data, int matchtype) throws UnsupportedEncodingException
    {
        String tomatch = new String(data, "UTF-8");
        return (matchtype == PATTERN_MATCH) ? tomatch.endsWith(pattern) :
                                                    tomatch.indexOf(pattern) != -1;
    }
    
    public static boolean patternMatch(Pattern pattern, byte[] data, int matchtype) throws UnsupportedEncodingException
    {
        String tomatch = new String(data, "UTF-8");
        Matcher matcher = pattern.matcher(tomatch);
        // With PATTERN_MATCH the regex must cover all text read so far, not just its tail.
        return (matchtype == PATTERN_MATCH) ? matcher.matches() : matcher.find();
    }
    
    public static boolean byteMatch(byte[] pattern, byte[] data, int matchtype)
    {
        return (matchtype == PATTERN_MATCH) ? endsWithByteSequence(data, pattern) :
                                                findByteSequence(data, pattern);
    }
    
    /**
     * Any pattern that is not a String or Pattern is cast to byte[], so other types throw
     * ClassCastException.
     */
    public static boolean genericMatch(Object pattern, byte[] data, int matchtype) throws UnsupportedEncodingException
    {
        if (pattern instanceof String)
        {
            return PromptReader.stringMatch((String) pattern, data, matchtype);
        }
        else if (pattern instanceof Pattern)
        {
            return patternMatch((Pattern) pattern, data, matchtype);
        }
        else
        {
            return PromptReader.byteMatch((byte[]) pattern, data, matchtype);
        }
    }
    
    public static boolean genericMatch(Object pattern, byte[] data) throws UnsupportedEncodingException
    {
        return genericMatch(pattern, data, PATTERN_MATCH);
    }
    
    //Reads from the socket until the data read so far ends with bytePattern;
    //the data itself is discarded.
    public static void readLinesTillByteSequence(Socket socket, byte[] bytePattern) throws IOException
    {
        InputStream is = socket.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        //read one byte at a time, so the end is seen right after the pattern and
        //nothing past it is taken from the stream
        byte[] byteArr = new byte[1];
        int bytesRead = -1;
        
        // End of stream ends the loop quietly, with no error when the pattern was never seen.
        while ((bytesRead = is.read(byteArr, 0, byteArr.length)) != -1)
        {
            bos.write(byteArr, 0, bytesRead);
            
            //extract all data written so far
            byte[] dataRead = bos.toByteArray();
            
            if (endsWithByteSequence(dataRead, bytePattern))
            {
                break;
            }
        }
    }
    
    //Checks whether the bytePattern matches the data read from the ends of the
    //byte array argument.
    private static boolean endsWithByteSequence(byte[] byteArr, byte[] bytePattern)
    {
        //if pattern length is greater, the end of the array cannot match
        if (bytePattern.length > byteArr.length) return false;
        
        // Compares the tail of the array. For a length of 10 and a pattern of 3, bytes 7 to 9 are
        // checked. An empty pattern always matches.
        for (int i = 0; i < bytePattern.length; i++)
        {
            if (bytePattern[i] != byteArr[i + (byteArr.length-bytePattern.length)])
            {
                return false;
            }
        }
        
        //If control reaches here, then the byte pattern matched the end of the byte array
        return true;        
    }
    
    
    /**
     * Returns true if the pattern occurs at any offset. An empty pattern always matches.
     */
    private static boolean findByteSequence(byte[] byteArr, byte[] bytePattern)
    {
        if (bytePattern.length > byteArr.length) return false;
        
        // The "<=" is needed so the pattern is also tried flush against the end of the array.
        for (int i=0; i <= (byteArr.length - bytePattern.length); i++)
        {
            boolean match = true;
            
            for (int j=0; j < bytePattern.length; j++)
            {
                if (byteArr[i+j] != bytePattern[j])
                {
                    match = false;
                    break;
                }
            }
            
            if (match)
            {
                return true;
            }
        }
        return false;
    }
    
    ///extracts the first error descriptor in the input stream
    private static String extractErrorDescriptor(String lines)
    {
        // Only the first error prefix counts. The descriptor is the text between the prefix and
        // the next "." or the end of the string. For example, "x Error:E42. y" gives "E42".
        int startIndex = lines.indexOf(TunnelConstants.ERROR_PREFIX);
        //not found?
        if (startIndex < 0) return "";
        
        int endIndex = lines.indexOf(".", startIndex); 
        
        return (endIndex < 0) ? 
                lines.substring(startIndex + TunnelConstants.ERROR_PREFIX.length())
                              : 
                lines.substring(startIndex + TunnelConstants.ERROR_PREFIX.length(), endIndex);
        
    }
}
