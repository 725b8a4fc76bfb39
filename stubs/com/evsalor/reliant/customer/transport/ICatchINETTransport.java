// Stand-in for the action camera vendor SDK's Wi-Fi transport: the camera's address, checked for reachability.
package com.evsalor.reliant.customer.transport;

import com.evsalor.reliant.customer.exception.IchTransportException;

import java.io.IOException;
import java.net.InetAddress;

public class ICatchINETTransport {
    private final String ip;

    public ICatchINETTransport(String ip) {
        this.ip = ip;
    }

    public void prepareTransport(int timeoutMs) throws IchTransportException {
        try {
            if (!InetAddress.getByName(ip).isReachable(timeoutMs)) {
                throw new IchTransportException("camera not reachable: " + ip);
            }
        } catch (IOException e) {
            throw new IchTransportException("camera not reachable: " + ip + " (" + e.getMessage() + ")");
        }
    }
}
