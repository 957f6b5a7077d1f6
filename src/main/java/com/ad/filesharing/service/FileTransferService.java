/*
 * Streams one or more files to a peer over TCP and reports progress through a ResultReceiver from
 * the intent. The stream holds an int 1 and the file count. Each file then follows as its name
 * after the last slash, its length as a long, and its raw bytes in chunks of up to 1024 bytes.
 * With one file, progress is sent after each chunk as a percentage of bytes sent. With several
 * files, it rises by a fixed step after each file. All updates use result code 1 under "progress":
 * 100 on success, or 500 when an I/O error ends the transfer.
 */
package com.ad.filesharing.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import java.util.ArrayList;

public class FileTransferService extends IntentService {

	private int port;
	private String address;
    private int progress = 0;
	private int progressStep = 0;
    /**
     * Running total of bytes written. It is turned into a percentage only when exactly one file is
     * sent.
     */
    private long bytesSent = 0;
    private ArrayList<String> filePaths = new ArrayList<>();
	
	public FileTransferService() {
	    super("FileTransferService");
    }

    public FileTransferService(String name) {
        super(name);
    }

    @SuppressLint("RestrictedApi")
    @Override
	protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Socket socket = null;
		String action = intent.getAction();
		if(action.equals("com.ad.filesharing.service.FILE_SEND")) {
            filePaths = intent.getStringArrayListExtra("file_paths_array");
            port = intent.getIntExtra("port", 0);
            address = intent.getStringExtra("address");

            socket = new Socket();
            Bundle resultData = new Bundle();
            try {

                socket.bind(null);
                socket.connect((new InetSocketAddress(address, port)), 5000);

                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                // transfer type: files
                dos.writeInt(1);
                dos.writeInt(filePaths.size());
                // Integer division again: 4 files give a step of 25 and 3 files give 33, so three
                // files report 33, 66, 99 and then 100. An empty list has already written type 1
                // and count 0, then throws ArithmeticException, which escapes the IOException
                // handler.
                progressStep = (int) Math.ceil(Math.round(100/(filePaths.size())));
                for(String path: filePaths) {
                    File file = new File(path);
                    // Only the last path segment is sent, so the peer receives no directory
                    // structure.
                    dos.writeUTF(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/")+1));
                    byte[] buf = new byte[1024];
                    int read;
                    long fileSize = file.length();
                    // A missing or unreadable path throws FileNotFoundException, an IOException.
                    // The outer handler catches it and reports 500.
                    InputStream inputStream = new FileInputStream(file);
                    BufferedInputStream fis = new BufferedInputStream(inputStream);
                    // Writing the length before the content marks where this file's bytes end and
                    // the next file's name begins in the stream.
                    dos.writeLong(fileSize);
                    // a failure while copying one file ends the transfer as failed
                    try {
                        while ((read = fis.read(buf)) != -1) {
                            bytesSent += read;
                            dos.write(buf, 0, read);
                            if(filePaths.size() == 1) {
                                // The float division avoids integer truncation. For example, 512
                                // of 2048 bytes gives 0.25 × 100 = 25.
                                resultData.putInt("progress", (int) (((float)bytesSent / (float) fileSize) * 100));
                                receiver.send(1, resultData);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("IOEXCEPTION", e.toString());
                        // The exception is rethrown so the outer handler sends 500. The finally
                        // block below closes the file stream first.
                        throw e;
                    } finally {
                        fis.close();
                    }
                    // With several files, progress advances once per copied file.
                    if(filePaths.size() > 1) {
                        progress += progressStep;
                        resultData.putInt("progress", progress);
                        receiver.send(1, resultData);
                    }
                }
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
                            resultData.putInt("progress", 500);
                            receiver.send(1, resultData);
                        }
                    }
                }
            }
        }
        // Runs for every intent and empties the list held in the field once the transfer is over.
        filePaths.clear();
        stopSelf();
	}
}
