/*
 * Sends a list of contacts to a peer over TCP and reports progress through a ResultReceiver taken
 * from the intent. The stream holds an int type code 0, the contact count, and then each contact's
 * device name and device address as modified-UTF-8 strings. Every update uses result code 1 with
 * an int under "progress". With more than one contact, stepped values are sent while writing. A
 * successful run then sends 100, and an I/O failure sends 500.
 */
package com.ad.filesharing.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import com.ad.filesharing.model.DeviceInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class ContactTransferService extends IntentService {

    private int port;
    private String address;
    private int progress = 0;
    private int progressStep = 0;
    private ArrayList<DeviceInfo> contacts = new ArrayList<>();

    public ContactTransferService() {
        super("ContactTransferService");
    }

    public ContactTransferService(String name) {
        super(name);

    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Socket socket = null;
        String action = intent.getAction();
        if(action.equals("com.ad.filesharing.service.CONTACT_SEND")) {
            contacts = (ArrayList<DeviceInfo>) intent.getSerializableExtra("contact_array");
            port = intent.getIntExtra("port", 0);
            address = intent.getStringExtra("address");

            // 100 / contacts.size() is integer division, so Math.round and Math.ceil never change
            // it. With 3 contacts the step is 33, and updates run 33, 66, 99 and then the final
            // 100. An empty list throws ArithmeticException here, before any connection, and the
            // IOException handler does not catch it.
            progressStep = (int) Math.ceil(Math.round(100/ contacts.size()));

            socket = new Socket();
            // One Bundle is reused for every send, and each putInt overwrites the previous
            // "progress" value.
            Bundle resultData = new Bundle();
            try {
                socket.bind(null);
                socket.connect((new InetSocketAddress(address, port)), 5000);

                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                // transfer type: contacts
                dos.writeInt(0);
                // The count comes before the pairs, so the stream states how many name/address
                // pairs follow.
                dos.writeInt(contacts.size());
                for(int i = 0; i < contacts.size(); i++) {
                    dos.writeUTF(contacts.get(i).getDeviceName());
                    dos.writeUTF(contacts.get(i).getDeviceAddress());
                    // With a single contact no intermediate update is sent, and only the final 100
                    // follows the loop.
                    if(contacts.size() > 1) {
                        progress += progressStep;
                        resultData.putInt("progress", progress);
                        receiver.send(1, resultData);
                    }
                }
                // 100 is sent before flush and close, so a later failure in this block can still
                // produce a 500 after it.
                resultData.putInt("progress", 100);
                receiver.send(1, resultData);
                dos.flush();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", e.getMessage());
                // 500 reports a failed transfer
                resultData.putInt("progress", 500);
                receiver.send(1, resultData);
            } finally {
                if (socket != null) {
                    if (socket.isConnected()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("IOEXCEPTION", e.getMessage());
                            // A failure while closing also reports 500, which can arrive after the
                            // 100 already sent.
                            resultData.putInt("progress", 500);
                            receiver.send(1, resultData);
                        }
                    }
                }
            }
        }
        // Runs for every intent, including those with other actions.
        stopSelf();
    }
}
