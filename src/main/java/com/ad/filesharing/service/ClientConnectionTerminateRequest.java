/*
 * Sends a single terminate code to a peer over TCP on the IntentService worker thread. For an
 * intent with the terminate action, it reads the peer's address and port from the extras, connects
 * with a five-second timeout, writes the int 200 and closes the stream. I/O failures are only
 * logged, and the caller gets no result back.
 */
package com.ad.filesharing.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientConnectionTerminateRequest extends IntentService {

    private int port;
    private String address;

    public ClientConnectionTerminateRequest() {
        super("ClientConnectionTerminateRequest");
    }
    public ClientConnectionTerminateRequest(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, and the extras are read only for this one.
        if (action.equals("com.ad.filesharing.service.CONNECTION_TERMINATE")) {
            port = intent.getIntExtra("port", 0);
            address = intent.getStringExtra("address");

            Socket socket = new Socket();

            try {
                // Binding to null lets the system choose an ephemeral local port and a local
                // address before the connect.
                socket.bind(null);
                // Blocks for up to 5000 ms. A timeout, refusal or unresolvable address raises
                // IOException, and nothing is written.
                socket.connect((new InetSocketAddress(address, port)), 5000);

                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                // code telling the peer to terminate the connection
                dos.writeInt(200);
                dos.flush();
                // Closing the socket's output stream also closes the socket, so the close in the
                // finally block acts on an already closed socket.
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", e.getMessage());
            } finally {
                if (socket != null) {
                    if (socket.isConnected()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("IOEXCEPTION", e.getMessage());
                        }
                    }
                }
            }
        }
    }

}
