package com.renrivio.xg.prompt;

/**
 * Encapsulates the data required to process a prompt from the server
 *
 */
public class PromptData {

    /**
     * The line of the prompt received from the server
     */
    private String lines = null;

    /**
     * The message IDs of the prompt received from the server
     */
    private byte[] messageIDs = null;

    /**
     * Constructor
     *
     * @param lines The line to be encapsulated
     * @param messageIDs The message IDs to be encapsulated
     */
    public PromptData(String lines, byte[] messageIDs) {
        // lines must keep the two trailing meta characters. getCleanedLine cuts them off and
        // throws StringIndexOutOfBoundsException if the line is shorter than two characters.
        this.lines = lines;
        // The array reference is kept as given, so later changes made by the caller show through
        // getMessageIDs.
        this.messageIDs = messageIDs;
    }

    /**
     * Strips out the internal interaction data between the server and the
     * client for the prompt
     *
     * @return the 'clean' line with the internal data removed
     */
    public String getCleanedLine() {
        // Remove the trailing 2 meta bytes that's used internally for
        // communication between ssle (or intermediate equivalent like pwm)
        // and the client
        return lines.substring(0, lines.length() -
                               IPromptConstants.NUM_TRAILING_META_BYTES);
    }

    /**
     * Convenient method to return the line with all the internal data
     * between the server and the client
     *
     * @return the line with all the internal data between the server and
     * the client
     */
    public String getLine() {
        return lines;
    }

    /**
     * Sets the line to be encapsulated
     *
     * @param lines The line to be encapsulated
     */
    public void setLines(String lines) {
        // This does not update messageIDs; callers must keep the line and the IDs in step.
        this.lines = lines;
    }

    /**
     * Returns the encapsulated message IDs
     *
     * @return the encapsulated message IDs
     */
    public byte[] getMessageIDs() {
        return messageIDs;
    }

    /**
     * Sets the encapsulated message IDs
     *
     * @param messageIDs the encapsulated message IDs
     */
    public void setMessageIDs(byte[] messageIDs) {
        this.messageIDs = messageIDs;
    }
}
