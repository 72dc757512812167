// Small working replacement for the command encoder com.alllink.encodelib.Tool, which can't be
// had here. Only the members ble.BlePlugin calls. Each command is a 31-byte legacy advertising
// packet: the flags structure, the header of a complete list of 16-bit service UUIDs, then 26
// bytes of payload (type, var1 in 4 bytes, var2, the method's own command code, then its own
// arguments in order: ints as one byte, booleans as 1 or 0, shorts as two bytes), zero-padded.
package com.alllink.encodelib;

import java.nio.ByteBuffer;

public final class Tool {
  private static final byte[] HEADER = {0x02, 0x01, 0x06, 0x1B, 0x03};

  private Tool() {
  }

  private static byte[] packet(int code, int type, long var1, int var2, Object... args) {
    ByteBuffer packet = ByteBuffer.allocate(31).put(HEADER);
    packet.put((byte) type).putInt((int) var1).put((byte) var2).put((byte) code);
    for (Object arg : args) {
      if (arg instanceof Boolean flag) {
        packet.put((byte) (flag ? 1 : 0));
      } else if (arg instanceof Short value) {
        packet.putShort(value);
      } else {
        packet.put(((Integer) arg).byteValue());
      }
    }
    return packet.array();
  }

  public static String blevbGetLibVersion() {
    return "encodelib-replacement-1.0";
  }

  public static byte[] blevbLampOnOff(int type, long var1, int var2, boolean flag) {
    return packet(0x01, type, var1, var2, flag);
  }

  public static byte[] blevbDimming(int type, long var1, int var2, int var3, int var4) {
    return packet(0x02, type, var1, var2, var3, var4);
  }

  public static byte[] blevbDimmingNight(int type, long var1, int var2) {
    return packet(0x03, type, var1, var2);
  }

  public static byte[] blevbTemperature(int type, long var1, int var2, short var3, short var4) {
    return packet(0x04, type, var1, var2, var3, var4);
  }

  public static byte[] blevbWarmOnOff(int type, long var1, int var2, int var3, boolean flag) {
    return packet(0x05, type, var1, var2, var3, flag);
  }

  public static byte[] blevbRgbSwitch(int type, long var1, int var2, int var3, int var4, int var5) {
    return packet(0x06, type, var1, var2, var3, var4, var5);
  }

  public static byte[] blevbRgbOnOff(int type, long var1, int var2, int opened) {
    return packet(0x07, type, var1, var2, opened);
  }

  public static byte[] blevbRgbAuto(int type, long var1, int var2, boolean flag) {
    return packet(0x08, type, var1, var2, flag);
  }

  public static byte[] blevbAidOnOff(int type, long var1, int var2, boolean flag) {
    return packet(0x09, type, var1, var2, flag);
  }

  public static byte[] blevbFanMode(int type, long var1, int var2, short var3) {
    return packet(0x10, type, var1, var2, var3);
  }

  public static byte[] blevbFanSpeed(int type, long var1, int var2, short var3, short var4) {
    return packet(0x11, type, var1, var2, var3, var4);
  }

  public static byte[] blevbFanSwayOnOff(int type, long var1, int var2, int opened) {
    return packet(0x12, type, var1, var2, opened);
  }

  public static byte[] blevbSwingOnOff(int type, long var1, int var2, boolean flag) {
    return packet(0x13, type, var1, var2, flag);
  }

  public static byte[] blevbWindDircOnOff(int type, long var1, int var2, boolean flag) {
    return packet(0x14, type, var1, var2, flag);
  }

  public static byte[] blevbVentilation(int type, long var1, int var2, short var3) {
    return packet(0x15, type, var1, var2, var3);
  }

  public static byte[] blevbSceneSwitch(int type, long var1, int var2, int var3) {
    return packet(0x20, type, var1, var2, var3);
  }

  public static byte[] blevbSceneSet(int type, long var1, int var2, int var3) {
    return packet(0x21, type, var1, var2, var3);
  }

  public static byte[] blevbBinding(int type, long var1, int var2, boolean flag) {
    return packet(0x30, type, var1, var2, flag);
  }

  public static byte[] blevbTimingClose(int type, long var1, int var2, int var3) {
    return packet(0x31, type, var1, var2, var3);
  }

  public static byte[] blevbGenericOnOff(int type, long var1, int var2, boolean flag) {
    return packet(0x32, type, var1, var2, flag);
  }

  public static byte[] blevbCommon(int type, long var1, int var2, int opCode, int p0, int p1, int p2,
      int p3, int p4, int p5, int p6) {
    return packet(0x33, type, var1, var2, opCode, p0, p1, p2, p3, p4, p5, p6);
  }
}
