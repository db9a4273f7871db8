/*
 * Stand-in for the phone's "resource:NAME" connections, which MicroEmulator's Connector does not
 * have: Connector finds this class by the scheme's name. It gives the MIDlet's class-path resource
 * NAME, read whole, so that skip and read are never short.
 */
package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements InputConnection, ConnectionImplementation {
    private byte[] data;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String resource = name.substring(name.indexOf(':') + 1);
        InputStream in = getClass().getResourceAsStream("/" + resource);
        if (in == null) {
            throw new ConnectionNotFoundException("no resource " + resource);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        data = out.toByteArray();
        return this;
    }

    public InputStream openInputStream() {
        return new ByteArrayInputStream(data);
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
