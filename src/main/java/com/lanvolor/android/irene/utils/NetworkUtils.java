package com.lanvolor.android.irene.utils;

import com.lanvolor.android.irene.utils.report.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Facts about the local network interfaces. Nothing here sends any packet.
 */
public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getName();

    /**
     * Hardware address of the interface as lower-case hex with colons, e.g. "aa:bb:cc:dd:ee:ff";
     * "" when the interface is missing or has no hardware address.
     */
    public static String getMACAddress(String iface) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            if (networkInterface == null) {
                return "";
            }
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                if (i > 0) {
                    builder.append(':');
                }
                builder.append(String.format("%02x", mac[i] & 0xff));
            }
            return builder.toString();
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    /**
     * Hardware addresses of the given interfaces in their order, skipping those without one.
     */
    public static ArrayList<String> getMACAddresses(String[] ifaces) {
        ArrayList<String> addresses = new ArrayList<String>();
        for (String iface : ifaces) {
            String mac = getMACAddress(iface);
            if (!mac.isEmpty()) {
                addresses.add(mac);
            }
        }
        return addresses;
    }

    /**
     * Non-loopback addresses of the interfaces that are up: IPv4 only when ipv4, else IPv6 only,
     * the latter without the "%scope" suffix.
     */
    public static ArrayList<String> getIPAddresses(boolean ipv4) {
        ArrayList<String> addresses = new ArrayList<String>();
        for (InetAddress address : getUpAddresses()) {
            if (ipv4 && address instanceof Inet4Address) {
                addresses.add(address.getHostAddress());
            } else if (!ipv4 && address instanceof Inet6Address) {
                String host = address.getHostAddress();
                int scope = host.indexOf('%');
                addresses.add(scope < 0 ? host : host.substring(0, scope));
            }
        }
        return addresses;
    }

    /**
     * True when some interface is up with a non-loopback address.
     */
    public static boolean isOnline() {
        return !getUpAddresses().isEmpty();
    }

    // Non-loopback addresses of the interfaces that are up, in interface order.
    private static List<InetAddress> getUpAddresses() {
        ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return addresses;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        }
        return addresses;
    }
}
