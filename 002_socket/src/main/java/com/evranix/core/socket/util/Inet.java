package com.evranix.core.socket.util;

import com.google.common.io.Closer;
import com.google.common.net.InetAddresses;
import com.evranix.core.general.OperatingSystem;
import com.evranix.core.general.SystemProperty;
import com.evranix.root.ConfigurationRoot;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * Host and service resolution that falls back to the system and configured hosts and services
 * files.
 */
public class Inet {

    private static String OS_SERVICES_FILENAME;

    static {
        // Find system services file
        if (OperatingSystem.isWindows()) {
            // SystemRoot is tried first, then windir; if neither is set the services filename
            // stays null and that lookup returns -1.
            String windows = SystemProperty.get("SystemRoot");
            if (windows == null) {
                windows = SystemProperty.get("windir");
            }
            if (windows != null) {
                OS_SERVICES_FILENAME = windows + "\\system32\\drivers\\etc\\services";
            }
        } else {
            // Not Windows - assume Unix variant
            OS_SERVICES_FILENAME = "/etc/services";
        }
    }

    /**
     * Returns the IP address on a hosts line whose first name matches hostname, case-insensitive;
     * aliases are not checked.
     */
    private static String parseHostsLine(String line, String hostname) {

        // line can be:
        //
        // # Comment
        // IP Address Hostname Alias
        // IP Address Hostname Alias #Comment
        //
        // Find first token in line:
        //
        // The first token is the ip address of the host
        // The second token is the hostname
        // Subsequent tokens are hostname aliases
        StringTokenizer st = new StringTokenizer(line, " \t/#");

        // Set default return value
        String address = null;

        // Get the first token, the address
        if (!st.hasMoreTokens()) {
            return address;
        }

        address = st.nextToken().trim();

        // Get the second token, or address is null
        if (!st.hasMoreTokens()) {
            return null;
        }

        String hostvalue = st.nextToken().trim();

        // Does the hostname match
        if (!hostvalue.equalsIgnoreCase(hostname)) {
            return null;
        }

        try {
            // The address may hold configuration variables; anything that is not a literal IP
            // after expansion gives null.
            address = ConfigurationRoot.expandVariable(address);
            if (!InetAddresses.isInetAddress(address)) {
                address = null;
            }
        } catch (Exception e) {
            address = null;
        }

        return address;
    }

    /**
     * Returns the port for a services line such as "http 80/tcp" when name and protocol match,
     * otherwise -1.
     */
    private static int parseServicesLine(String line,
            String tcpipService,
            String tcpipClass) {

        StringTokenizer st = new StringTokenizer(line, " \t/#");

        // Set default return value
        int port = -1;

        // Get the first token, or port is -1
        if (!st.hasMoreTokens()) {
            return port;
        }

        String name = st.nextToken().trim();

        // Get the second token, or port is -1
        if (!st.hasMoreTokens()) {
            return port;
        }

        String portValue = st.nextToken().trim();

        // Get the third token, or port is -1
        if (!st.hasMoreTokens()) {
            return port;
        }

        String classValue = st.nextToken().trim();

        // Requsted class matches the class of this line
        if (!classValue.equals(tcpipClass)) {
            return port;
        }

        if (!name.equalsIgnoreCase(tcpipService)) {
            return port;
        }

        try {
            port = Integer.parseInt(portValue);
        } catch (NumberFormatException nfe) {
            port = -1;
        }

        return port;
    }

    /**
     * A positive numeric service is returned directly without reading the file; zero or negative
     * numbers fall through to the file lookup.
     */
    public static int resolveService(String servicefile,
            String tcpipService,
            String tcpipClass) {
        int port = -1;

        try {
            port = Integer.parseInt(tcpipService);
            if (port > 0) {
                return port;
            }
            port = -1;
        } catch (NumberFormatException e) {
        }

        Closer closer = Closer.create();
        try {
            FileInputStream istream = closer.register(new FileInputStream(servicefile));
            BufferedReader fstr = closer.register(new BufferedReader(closer.register(new InputStreamReader(istream))));

            String s;
            // Stops at the first matching line; a missing file yields -1.
            while (((s = fstr.readLine()) != null) && (port == -1)) {
                if ((s.length() != 0) && (s.charAt(0) != '#')) {
                    port = parseServicesLine(s, tcpipService, tcpipClass);
                }
            }
            return port;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                closer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tries the operating system services file first, then the configured one, always as tcp.
     */
    public static int resolveService(String tcpipService) {

        int port = resolveService(OS_SERVICES_FILENAME, tcpipService, "tcp");
        if (port != -1) {
            return port;
        }

        try {
            return resolveService(ConfigurationRoot.getServicesFileName(), tcpipService, "tcp");
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * Literal IPs are returned unchanged; otherwise DNS is used and, on failure, the hosts file,
     * which may return null.
     */
    public static String resolveHost(String hostname) {

        if (InetAddresses.isInetAddress(hostname)) {
            return hostname;
        }

        try {
            InetAddress inetAddr = InetAddress.getByName(hostname);
            // An IPv6 result keeps its own text form
            if (inetAddr instanceof Inet6Address) {
                return inetAddr.getHostAddress();
            }
            byte[] addr = inetAddr.getAddress();

            // Convert to dot representation
            String ipAddr = "";
            // Builds dotted-decimal text from the raw bytes, masking each with 0xFF so 192 is not
            // printed as -64.
            for (int i = 0; i < addr.length; i++) {
                if (i > 0) {
                    ipAddr += ".";
                }
                ipAddr += addr[i] & 0xFF;
            }

            return ipAddr;

        } catch (Exception e) {
            return resolveSystemHost(hostname);
        }
    }

    /**
     * With check false a literal IP is still looked up as a name in the hosts file.
     */
    static String resolveSystemHost(String hostname, boolean check) {

        if (check && InetAddresses.isInetAddress(hostname)) {
            return hostname;
        }

        String address = null;
        BufferedReader br = null;

        Closer closer = Closer.create();

        try {

            String line = ConfigurationRoot.getHostsFileName();

            FileInputStream istream = closer.register(new FileInputStream(line));

            br = closer.register(new BufferedReader(closer.register(new InputStreamReader(istream))));

            // Reading stops at the first matching line; a missing hosts file returns null.
            while (((line = br.readLine()) != null) && (address == null)) {

                if ((line.length() == 0) || (line.charAt(0) == '#')) {
                    continue;
                }

                address = parseHostsLine(line, hostname);
            }

            return address;

        } catch (Exception e) {
        } finally {
            try {
                closer.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    static String resolveSystemHost(String hostname) {
        return resolveSystemHost(hostname, false);
    }
}
