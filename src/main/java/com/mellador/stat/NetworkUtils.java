/*
 * Static helpers with no shared state for hex encoding, UTF-8 encoding, reading a text file that
 * may start with a UTF-8 BOM, and finding a MAC or IP address by walking the device's network
 * interfaces. The address lookups catch every exception and return an empty string.
 * stringToUtf8Bytes returns null on failure, so an empty string or null means the value is not
 * available. readTextFile is the only method declared to throw.
 */
package com.mellador.stat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    public static String bytesToHex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255, so (byte)0xFF becomes 255 and
            // prints as FF rather than a negative number.
            int value = data[i] & 0xFF;
            if (value < 16) { // 小于0x10时只有一位，需要前面补0
                result.append("0");
            }
            // Output is uppercase with no separators: {0x0A, 0xFF} gives "0AFF", an empty array
            // gives an empty string, and a null array throws.
            result.append(Integer.toHexString(value).toUpperCase());
        }
        return result.toString();
    }

    public static byte[] stringToUtf8Bytes(String data) {
        try {
            // Any exception is swallowed and null is returned, including the NullPointerException
            // thrown for a null data.
            return data.getBytes("UTF-8");
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * 读取文本文件，带UTF-8 BOM时去掉BOM并按UTF-8解码
     */
    public static String readTextFile(String filePath)
            throws IOException {
        // A missing or unreadable file throws here, before the try, so in that case there is no
        // stream to close.
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                filePath), 1024);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int total = 0;
            int len;
            boolean withBom = false;
            while ((len = bis.read(buffer)) != -1) {
                // The BOM is checked only on the first chunk, while total is still 0. On a match,
                // the three bytes EF BB BF are dropped and the rest of that chunk is kept.
                if ((0 == total) && (buffer[0] == (byte) 0xEF)
                        && (buffer[1] == (byte) 0xBB)
                        && (buffer[2] == (byte) 0xBF)) {
                    withBom = true;
                    os.write(buffer, 3, len - 3);
                }
                else {
                    os.write(buffer, 0, len);
                }
                total += len;
            }
            if (withBom) {
                return new String(os.toByteArray(), "UTF-8");
            }
            // Without a BOM the bytes are decoded with the platform default charset, not forced to
            // UTF-8.
            return new String(os.toByteArray());
        }
        finally {
            try {
                // Close failures are ignored, so they never replace the result or an exception
                // already thrown by read.
                bis.close();
            }
            catch (Exception ex) {
            }
        }

    }

    /**
     * 获取MAC地址，name为null时取第一个网卡
     */
    public static String getMacAddress(String name) {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (name != null) {
                    // The name match ignores case; when name is null every interface passes, so
                    // the first one in enumeration order is used.
                    if (!intf.getName().equalsIgnoreCase(name)) {
                        continue;
                    }
                }
                byte[] mac = intf.getHardwareAddress();
                // The first interface that passes the name check decides the result: if it has no
                // hardware address, an empty string is returned and later interfaces are not
                // tried.
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // %02X prints a negative byte as its unsigned value, so bytes 0x02 and 0xFF
                    // append "02:" and "FF:", and removing the last colon gives "02:FF".
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        }
        catch (Exception ex) {
        }
        // Reached when no interface matches name, or when enumerating the interfaces throws.
        return "";
    }


    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections
                        .list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // Loopback addresses are skipped, and the first remaining address of the
                    // requested family is returned, taking interfaces first and then their
                    // addresses in order.
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone
                                // suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr
                                        .substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        // An empty string means no non-loopback address of the requested family was found, or
        // enumeration failed.
        return "";
    }

}
