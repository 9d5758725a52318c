/*
 * Holds one server endpoint. It keeps an optional name, a host resolved to address text, a service
 * as a port number (plus the original text when set from a string) and a timeout, and mirrors them
 * as strings in a settings map under "name", "host", "service" and "timeout". parseServerAddress
 * builds an endpoint from text split on @, : or ;, and toString writes name@host:service:timeout,
 * which parses back as four fields. It also stores a socket client, a task and a connected flag
 * for callers, without acting on them.
 */
package com.evranix.core.socket.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.evranix.core.general.DefaultHashMap;
import com.evranix.core.general.Util;
import com.evranix.core.socket.DefaultSocketClient;
import com.evranix.core.socket.util.exception.ServerAddressFormatException;
import com.evranix.root.ConfigurationRoot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerAddress {

    public static final String NAME_DEFAULT = "address";
    public static final String NAME_SEPARATOR = "@";
    public static final String SEPARATOR_DEFAULT = ":";
    public static final String SEPARATOR_EXTENDED = ";";
    /**
     * Caps the split at four parts, so extra separators stay inside the last part. "a@h:80:5:x"
     * leaves timeout "5:x", which fails with "Invalid timeout".
     */
    static final int MAX_ATTRIBUTE = 4; // name, host, service, timeout
    /**
     * Any one of the characters @, : or ; splits fields, so "h;80" and "h:80" parse alike.
     */
    static final String SEPARATOR_SEQUENCE = Joiner.on("").join(NAME_SEPARATOR, SEPARATOR_DEFAULT, SEPARATOR_EXTENDED);

    /**
     * Each setter for name, host, service and timeout writes the matching key. The no-argument
     * constructor writes none, and the other constructors write only the keys for the values they
     * receive.
     */
    protected DefaultHashMap<String, String> settings = new DefaultHashMap<>();
    private String name;
    private String host;
    private String serviceAsString;
    private Integer service;
    /**
     * Stays 0 until a timeout is given.
     */
    private Integer timeout = 0;
    private DefaultSocketClient socketClient = null;

    private Runnable task;
    // Connect or disconnect from Socket Server
    private boolean connected;

    public ServerAddress() {
    }

    /**
     * The host goes through Inet.resolveHost. The timeout stays 0, and no "timeout" key is
     * written.
     */
    public ServerAddress(String ahost, int aservice) {
        host = Inet.resolveHost(ahost);
        service = aservice;

        settings.put("host", host);
        settings.put("service", String.valueOf(service));
    }

    /**
     * Inet.resolveService takes a positive number as the port itself. Otherwise it looks the name
     * up as tcp in the system services file and then the configured one, giving -1 when both miss.
     */
    public ServerAddress(String ahost, String aservice) {
        host = Inet.resolveHost(ahost);
        service = Inet.resolveService(aservice);

        settings.put("host", host);
        settings.put("service", String.valueOf(service));
    }

    public ServerAddress(String name, String ahost, String aservice) {
        this.name = name;
        host = Inet.resolveHost(ahost);
        service = Inet.resolveService(aservice);

        settings.put("name", name);
        settings.put("host", host);
        settings.put("service", String.valueOf(service));
    }

    public ServerAddress(String ahost, String aservice, Integer atimeout) {
        host = Inet.resolveHost(ahost);
        service = Inet.resolveService(aservice);
        timeout = atimeout;

        settings.put("host", host);
        settings.put("service", String.valueOf(service));
        settings.put("timeout", String.valueOf(timeout));
    }

    public ServerAddress(String name, String ahost, String aservice, Integer atimeout) {
        this.name = name;
        host = Inet.resolveHost(ahost);
        service = Inet.resolveService(aservice);
        timeout = atimeout;

        settings.put("name", name);
        settings.put("host", host);
        settings.put("service", String.valueOf(service));
        settings.put("timeout", String.valueOf(timeout));
    }

    public static ServerAddress
            parseServerAddress(String s) throws ServerAddressFormatException {

        if (Strings.isNullOrEmpty(s)) {
            throw new ServerAddressFormatException();
        }

        try {
            s = ConfigurationRoot.expandVariable(s, true);
        } catch (Exception e) {
            throw new ServerAddressFormatException(e);
        }

        List<String> arguments = new ArrayList<>();
        Iterable<String> iter = Splitter.on(CharMatcher.anyOf(SEPARATOR_SEQUENCE)).
                trimResults().
                limit(MAX_ATTRIBUTE).split(s);
        Iterator<String> data = iter.iterator();
        while (data.hasNext()) {
            arguments.add(data.next());
        }

        ServerAddress sa = new ServerAddress();

        switch (arguments.size()) {
            case 0:
                throw new ServerAddressFormatException("Invalid information");
            case 1:
                throw new ServerAddressFormatException("Not enough information");
            case 2:
                // setHost resolves again. Text that is already an IP address passes through
                // Inet.resolveHost unchanged.
                sa.setHost(Inet.resolveHost(arguments.get(0)));
                sa.setService(arguments.get(1));
                break;
            case 3:
                sa.setHost(Inet.resolveHost(arguments.get(0)));
                sa.setService(arguments.get(1));
                try {
                    sa.setTimeout(Integer.parseInt(arguments.get(2)));
                } catch (NumberFormatException e) {
                    throw new ServerAddressFormatException("Invalid timeout");
                }
                break;
            case 4:
                sa.setName(arguments.get(0));
                sa.setHost(Inet.resolveHost(arguments.get(1)));
                sa.setService(arguments.get(2));
                try {
                    sa.setTimeout(Integer.parseInt(arguments.get(3)));
                } catch (NumberFormatException e) {
                    throw new ServerAddressFormatException("Invalid timeout");
                }
                break;
            default:
                throw new ServerAddressFormatException("Invalid specification");
        }

        return sa;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        settings.put("name", name);
    }

    public String getHost() {
        return host;
    }

    /**
     * IP text is kept as given. Other names are looked up by DNS, and on failure in the configured
     * hosts file. The result is null when neither finds the name.
     */
    public void setHost(String host) {
        this.host = Inet.resolveHost(host);
        settings.put("host", this.host);
    }

    public Integer getService() {
        return service;
    }

    public String getServiceAsString() {
        return serviceAsString;
    }

    public void setService(Integer service) {
        this.service = service;
        settings.put("service", String.valueOf(this.service));
    }

    /**
     * aservice must not be null. Text starting with "/" is kept only in serviceAsString and leaves
     * the numeric service as it was (null on a new address), so settings then holds "null" and
     * toString prints the text.
     */
    public void
            setService(String aservice) {

        serviceAsString = aservice;

        if (!serviceAsString.startsWith("/")) {
            service = Inet.resolveService(serviceAsString);
        }

        settings.put("service", String.valueOf(service));
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Converts the stored timeout through Util.second2ms.
     */
    public int getTimeoutms() {
        return Util.second2ms(timeout);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
        settings.put("timeout", String.valueOf(timeout));
    }

    public DefaultSocketClient getSocketClient() {
        return socketClient;
    }

    public void setSocketClient(DefaultSocketClient socketClient) {
        this.socketClient = socketClient;
    }

    public Runnable getTask() {
        return task;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public DefaultHashMap<String, String> getSettings() {
        return settings;
    }

    public void setSettings(DefaultHashMap<String, String> settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append(Strings.isNullOrEmpty(name) ? NAME_DEFAULT : name);

        sb.append(NAME_SEPARATOR);

        sb.append(Strings.nullToEmpty(host));

        sb.append(SEPARATOR_DEFAULT);

        // Prints the numeric service when one is set, and otherwise the text form.
        sb.append(service == null ? serviceAsString : service);

        sb.append(SEPARATOR_DEFAULT);

        sb.append(timeout);

        return sb.toString();
    }
}
