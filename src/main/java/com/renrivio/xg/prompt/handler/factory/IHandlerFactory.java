package com.renrivio.xg.prompt.handler.factory;

import com.renrivio.xg.prompt.handler.IHandler;

/**
 * Gives the handler for a prompt, chosen by its general message ID byte (msgId[1]).
 */
public interface IHandlerFactory {
    /**
     * Returns the handler for the message ID; an ID the factory does not know gets a
     * DefaultHandler.
     */
    public IHandler getHandler(byte messageId);
}
