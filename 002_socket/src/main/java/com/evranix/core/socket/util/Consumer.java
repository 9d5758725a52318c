/*
 * Sends control requests to one server. A setup overload fills the ServerAddress, and
 * internalProcess builds a ControlCommand request, connects the DefaultSocketClient on first use
 * and returns the reply's response code or a ConsumerDefinition error. The no-argument constructor
 * creates no socket client, so internalProcess needs the String constructor or a subclass that
 * assigns socketClient. getLastException and release both check for the missing client, and
 * release closes the connection.
 */
package com.evranix.core.socket.util;

import com.evranix.core.command.ControlCommand;
import com.evranix.core.socket.DefaultSocketClient;

public class Consumer {

    private final ControlCommand command;
    protected DefaultSocketClient socketClient;
    protected ServerAddress serverAddress;

    public Consumer() {
        command = new ControlCommand();
        serverAddress = new ServerAddress();
    }

    public Consumer(String transactionalService) {
        // The same service name is passed as both ControlCommand arguments.
        command = new ControlCommand(transactionalService, transactionalService);
        socketClient = new DefaultSocketClient();
        serverAddress = new ServerAddress();
    }

    /**
     * Copies the fields instead of keeping sa, so later changes to sa do not reach this consumer.
     * Every setup overload returns 0.
     */
    public long
            setup(ServerAddress sa) {
        serverAddress.setHost(sa.getHost());
        serverAddress.setService(sa.getService());
        serverAddress.setTimeout(sa.getTimeout());
        return 0;
    }

    /**
     * The timeout keeps its previous value, which is 0 on a fresh address.
     */
    public long
            setup(String host, String service) {
        serverAddress.setHost(host);
        serverAddress.setService(service);

        return 0;
    }

    public long
            setup(String host, String service, Integer timeout) {
        serverAddress.setHost(host);
        serverAddress.setService(service);
        serverAddress.setTimeout(timeout);

        return 0;
    }

    /**
     * A null timeout throws NullPointerException on intValue.
     */
    public long
            setup(String host, String service, Long timeout) {
        serverAddress.setHost(host);
        serverAddress.setService(service);
        serverAddress.setTimeout(timeout.intValue());

        return 0;
    }

    /**
     * Connects the socket client to the server address when it is not connected, then returns the
     * server's response code, ERROR_CONNECT when the connect fails, ERROR_PROCESS when nothing comes
     * back, or ERROR_INVALIDRESPONSE when the reply is not a command response.
     */
    protected long internalProcess(String servicecommand, String options) {

        long result = ConsumerDefinition.ERROR_INVALIDRESPONSE;

        // connect is tried only when the client is not already connected. If it fails, no request
        // is built.
        if (!socketClient.isConnected() && !socketClient.connect(serverAddress)) {
            return ConsumerDefinition.ERROR_CONNECT;
        }

        byte[] requirement = command.buildCommandRequirement(servicecommand, options);

        byte[] response = socketClient.processSendReceive(requirement, requirement.length);

        if (response == null) {
            return ConsumerDefinition.ERROR_PROCESS;
        }

        // The response code is read only when isCommandResponse accepts the reply. Otherwise the
        // ERROR_INVALIDRESPONSE default is returned.
        if (command.isCommandResponse(response, response.length)) {
            result = command.getResponseCode();
        }

        return result;
    }

    public Exception
            getLastException() {

        // Returns null when there is no socket client, as with the no-argument constructor.
        if (socketClient != null) {
            return socketClient.cause();
        }

        return null;
    }

    public void
            release() {
        if (socketClient != null) {
            socketClient.close();
        }
    }

    public ControlCommand getCommand() {
        return command;
    }
}
