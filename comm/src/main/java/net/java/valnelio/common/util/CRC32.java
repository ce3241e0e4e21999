package net.java.valnelio.common.util;

/**
 * The CRC-32 checksum used on coded streams (that of java.util.zip).
 */
public class CRC32 extends java.util.zip.CRC32 {
}
