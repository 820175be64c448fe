/*
 * Picks the handler class for a prompt by its message ID byte and builds a new instance on each
 * call. One factory body serves both names: the realmFetch flag, fixed when the factory is made,
 * swaps three shared cases for their realm-fetch classes and turns off the second switch. An ID
 * that no applicable switch knows gets DefaultHandler.
 */
package com.renrivio.xg.prompt.handler.factory;

import com.renrivio.xg.prompt.IPromptConstants;
import com.renrivio.xg.prompt.handler.AlertMessageHandler;
import com.renrivio.xg.prompt.handler.AuthHandler;
import com.renrivio.xg.prompt.handler.AuthMessageHandler;
import com.renrivio.xg.prompt.handler.CMDHandler;
import com.renrivio.xg.prompt.handler.CertHandler;
import com.renrivio.xg.prompt.handler.DefaultHandler;
import com.renrivio.xg.prompt.handler.HostHandler;
import com.renrivio.xg.prompt.handler.IHandler;
import com.renrivio.xg.prompt.handler.ParseAuthTypeHandler;
import com.renrivio.xg.prompt.handler.ParseRealmHandler;
import com.renrivio.xg.prompt.handler.PasswordChangeHandler;
import com.renrivio.xg.prompt.handler.ProxyAuthHandler;
import com.renrivio.xg.prompt.handler.ReAuthHandler;
import com.renrivio.xg.prompt.handler.RealmCertHandler;
import com.renrivio.xg.prompt.handler.RealmHandler;
import com.renrivio.xg.prompt.handler.ServerMessageHandler;

/**
 * Builds the handler factories: "_LOGON_" answers the prompts of a logon (PromptProcessor),
 * "_REALM_" those of a realm fetch (RealmSelectDisplay), which ends at the first auth prompt.
 * Each call of getHandler gives a new handler, so no handler state outlives its prompt.
 */
public class HandlerFactoryBuilder implements IPromptConstants {
    /**
     * Only this exact name selects realm-fetch mode. Any other name, null included, gives the
     * logon factory, because equals is called on the constant.
     */
    private static final String REALM_FACTORY = "_REALM_";

    public static IHandlerFactory getHandlerFactory(String name) {
        // Computed once and captured by the anonymous class, so a factory keeps one mode for its
        // whole life.
        final boolean realmFetch = REALM_FACTORY.equals(name);
        return new IHandlerFactory() {
            public IHandler getHandler(byte messageId) {
                // Host, proxy auth and both server message kinds get the same class in either
                // mode. Only the yes/no, choice and auth prompts depend on realmFetch.
                switch (messageId) {
                    case PRM_ID_HOST:
                        return new HostHandler();
                    case PRM_ID_YES_NO:
                        return realmFetch ? new RealmCertHandler() : new CertHandler();
                    case PRM_ID_CHOICE_NUM:
                        return realmFetch ? new ParseRealmHandler() : new RealmHandler();
                    case PRM_ID_AUTH:
                        return realmFetch ? new ParseAuthTypeHandler() : new AuthHandler();
                    case PRM_ID_PXY_AUTH:
                        return new ProxyAuthHandler();
                    case PRM_ID_SRV_MSG:
                        return new ServerMessageHandler();
                    case PRM_ID_SRV_MSG_BLK:
                        return new AlertMessageHandler();
                }
                // These four IDs are answered only in a logon. A realm factory skips this switch,
                // so there PRM_ID_CMD, for one, falls through to DefaultHandler.
                if (!realmFetch) {
                    switch (messageId) {
                        case PRM_ID_RE_AUTH:
                            return new ReAuthHandler();
                        case PRM_ID_CH_AUTH_MSG:
                            return new AuthMessageHandler();
                        case PRM_ID_CH_AUTH:
                            return new PasswordChangeHandler();
                        case PRM_ID_CMD:
                            return new CMDHandler();
                    }
                }
                return new DefaultHandler();
            }
        };
    }
}
