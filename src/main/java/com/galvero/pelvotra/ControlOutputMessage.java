/*
 * Holds output states and a timeout and serializes them into a five-byte packet.
 */
package com.galvero.pelvotra;

public class ControlOutputMessage {

	private static final byte _messageType = 0x01;
	private static final byte _commandId = 0x01;




	private byte _outputs0_7;
	private byte _outputs8_15;
	private byte _timeout;

	/**
	 * Leaves both output bytes and the timeout at 0 until the setters are called.
	 */
	public ControlOutputMessage()
	{
		
	}

	public ControlOutputMessage(byte outputs0_7, byte outputs8_15, byte timeout)
	{
		_outputs0_7 = outputs0_7;
		_outputs8_15 = outputs8_15;
		_timeout = timeout;
	}

	public void SetOutputs( byte outputs0_7, byte outputs8_15 )
	{
		_outputs0_7 = outputs0_7;
		_outputs8_15 = outputs8_15;
	}

	public void SetTimeout( byte timeout )
	{
		_timeout = timeout;
	}

	/**
	 * Packet layout is message type 0x01, command id 0x01, outputs0_7, outputs8_15, timeout, built
	 * as a new array on each call.
	 */
	public byte[] GetPacket()
	{
		byte[] packet = {_messageType, _commandId, _outputs0_7, _outputs8_15, _timeout};
		return packet;
	}
}
