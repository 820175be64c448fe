package com.renrivio.xg.prompt.handler;

/**
 * The IHandler interface is used to implement a chain like behavior
 * where the message prompt received is passed to different classes, each 
 * class handling a subset of messages.
 * 
 */
public interface IHandler {
    /**
     * Command prompt handler. The parameters are accessed through the
     * HandlerParams bean.
     */
    public void handle() throws Exception;
}
