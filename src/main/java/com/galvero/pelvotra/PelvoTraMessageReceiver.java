package com.galvero.pelvotra;

import android.os.Handler;

/**
 * This class holds a registered message receiver.
 * A registered receiver has a handler, to send messages to,
 * and a protocol type, to route the received messages
 * to the correct recipient.
 *
 */
public class PelvoTraMessageReceiver {
  /**
   * There are no setters, so a receiver's handler and protocol type stay fixed from construction.
   */
  private Handler handler;
  private int protocolType;

  public Handler getHandler() {
    return handler;
  }

  public int getProtocolType() {
    return protocolType;
  }

  /**
   * Creates a registered receiver, which includes
   * a handler for the messages sent, and a protocol
   * type to route the messages to the correct handler.
   *
   * @param handler handler that receives the messages
   * @param protocolType type of message which is intended for the handler
   */
  public PelvoTraMessageReceiver(Handler handler, int protocolType) {
    this.handler = handler;
    this.protocolType = protocolType;
  }

}
