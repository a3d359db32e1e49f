/*
 * Builds the byte frame for one message: four header bytes, the payload and a trailing checksum.
 */
package com.galvero.pelvotra;

import java.nio.ByteBuffer;

public class PelvoTraMessage {
  public byte start_byte;
  public byte message_length;
  public byte message_index;
  public byte protocol_id;
  public byte[] data;
  public int dataIndex;

  public byte[] getPacket() {
    // The frame has room for exactly message_length payload bytes, so data.length must match
    // message_length.
    byte[] packet = new byte[5 + message_length];
    ByteBuffer byteBuffer = ByteBuffer.wrap(packet);
    int sum = 0;

    byteBuffer.put(start_byte);
    byteBuffer.put(message_length);
    byteBuffer.put(message_index);
    byteBuffer.put(protocol_id);
    byteBuffer.put(data);

    // Checksum covers everything after the start byte
    for (int i = 1; i < data.length + 4; i++) {
      sum += packet[i];
    }

    // This is the two's-complement of the low sum byte. For example, a sum of 0x30 gives 0xD0, and
    // 0x30 + 0xD0 = 0x100, which is zero mod 256.
    byteBuffer.put((byte) (256 - (sum & 0xFF) % 256 & 0xFF));

    return packet;
  }

}
