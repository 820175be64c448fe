package com.renrivio.xg.prompt;

/**
 * Contains constants used in prompt processing
 */
public interface IPromptConstants {


    /** 
     * The byte to be sent to indicate that a completed message should be sent
     */
    public static final byte END_BYTE = 0x08;

    /**
     * The terminating flag at the end of a message from the server
     */
    public static final byte[] MSG_END_FLAG = {END_BYTE, END_BYTE};

    /**
     * Sequence of bytes sent to SSL Explorer to toggle the masked/unmasked
     * state of display of password.
     */
    public static final byte[] PASSWD_MASK_SEQUENCE = {(byte)0xff,
                                                       (byte)0xfb,
                                                       (byte)0x01};

    /**
     * The number of bytes to send to SSL Explorer to mask password display
     */
    public static final int NUM_PASSWD_MASK_BYTES = 3;

    /**
     * The number of bytes to send to SSL Explorer to unmask password display
     */
    public static final int NUM_PASSWD_UNMASK_BYTES = 7;

    /**
     * The general prompt ID for host prompt
     */
    public static final byte PRM_ID_HOST = 0x31;

    /**
     * The general prompt ID for yes/no prompt
     */
    public static final byte PRM_ID_YES_NO = 0x32;

    /**
     * The general prompt ID for choose number prompt
     */
    public static final byte PRM_ID_CHOICE_NUM = 0x33;

    /**
     * The general prompt ID for choose string prompt
     */
    public static final byte PRM_ID_CHOICE_STR = 0x34;

    /**
     * The general prompt ID for client authentication prompt
     */
    public static final byte PRM_ID_AUTH = 0x35;

    /**
     * The general prompt ID for client re-authentication prompt
     */
    public static final byte PRM_ID_RE_AUTH = 0x36;

    /**
     * Client authentication Message ID
     */
    public static final byte PRM_ID_CH_AUTH_MSG = 0x37;

    /**
     * Server certificate prompt
     */
    public static final byte PRM_ID_CH_AUTH = 0x38;

    /**
     * Proxy authentication prompt
     */
    public static final byte PRM_ID_PXY_AUTH = 0x39;

    /**
     * Server message prompt
     */
    public static final byte PRM_ID_SRV_MSG = 0x3a;

    /**
     * Server message block prompt
     */
    public static final byte PRM_ID_SRV_MSG_BLK = 0x3b;

    /**
     * The general prompt ID for command prompt
     */
    public static final byte PRM_ID_CMD = 0x3c;

    /**
     * All authentication type bit masks start from this base
     */
    public static final byte AUTH_TYPE_BASE  = 0x30;

    /**
     * Authentication type - unknown
     */
    public static final byte AUTH_T_UNKNOWN = 0x0;

    /**
     * Authentication type - no authentication
     */
    public static final byte AUTH_T_NULL = 0x1;

    /**
     * Authentication type - ldap password
     */
    public static final byte AUTH_T_LDAP_PWD = 0x2;

    /**
     * Authentication type - ldap certificate
     */
    public static final byte AUTH_T_LDAP_CERT = 0x3;

    /**
     * Authentication type - RADIUS CRAM
     */
    public static final byte AUTH_T_RADIUS_CRAM = 0x4;

    /**
     * Authentication type - RADIUS password
     */
    public static final byte AUTH_T_RADIUS_PWD = 0x5;

    /**
     * Authentication type - UNIX
     */
    public static final byte AUTH_T_UNIX = 0x6;

    /**
     * Authentication type - Team
     */
    public static final byte AUTH_T_TEAM = 0x7;

    /**
     * Authentication type - AD
     */
    public static final byte AUTH_T_ACTIVE_DIRECTORY = 0x8;

    /**
     * Authentication type - Chained
     */
    public static final byte AUTH_T_CHAINED = 0x9;

    /**
     * Maximum number of auth types defined
     */
    public static final byte MAX_AUTH_T = 0xa;

    /**
     * Number of trailing bytes from the server for a message
     */
    public static final int NUM_TRAILING_META_BYTES = 2;

    /**
     * Indicates the beginning of the line containing a prompt
     */
    public static final String PRM_BGN = "<AV_PRMT_BGN>";

    /**
     * Indicates the beginning of a message (when part of a prompt)
     */
    public static final String MSG_BGN = "<AV_MSG_BGN>";

    /**
     * Indicates the end of a message (when part of a prompt)
     */
    public static final String MSG_END = "<AV_MSG_END/>";

    /**
     * Indicates the beginning of a title
     */
    public static final String TITL_BGN = "<AV_TITL_BGN>";

    /**
     * Indicates the end of a title
     */
    public static final String TITL_END = "<AV_TITL_END/>";



}
