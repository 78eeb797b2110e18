/*
 * Replacement for ftp4j, which no registry here serves: the members FtpTask calls, handing the
 * work on to commons-net. Passive mode is on by default; a refused command throws.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

public class FTPClient {

    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private boolean passive = true;

    public void setAutoNoopTimeout(long autoNoopTimeout) {
        // Commons-net sends these NOOPs only during transfers, while ftp4j also sends them on an
        // idle connection.
        client.setControlKeepAliveTimeout(Duration.ofMillis(autoNoopTimeout));
    }

    public void connect(String host, int port) throws IOException {
        client.connect(host, port);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /** Sends QUIT first when asked to; the connection is closed either way. */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }

    public void login(String username, String password) throws IOException {
        check(client.login(username, password));
    }

    public void setType(int type) throws IOException {
        // Any type but binary becomes ASCII, so ftp4j's automatic choice by file extension never
        // happens.
        check(client.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
    }

    public void changeDirectory(String path) throws IOException {
        check(client.changeWorkingDirectory(path));
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void noop() throws IOException {
        check(client.sendNoOp());
    }

    /** Stores the file under its own name in the current directory. */
    public void upload(File file, final FTPDataTransferListener listener) throws IOException {
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
        // Calls the listener unchecked, whereas ftp4j accepts null; aborted is never called.
        listener.started();
        client.setCopyStreamListener(new CopyStreamAdapter() {
            @Override
            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                listener.transferred(bytesTransferred);
            }
        });
        try (InputStream in = new FileInputStream(file)) {
            check(client.storeFile(file.getName(), in));
        } catch (IOException e) {
            listener.failed();
            throw e;
        }
        listener.completed();
    }

    private void check(boolean accepted) throws IOException {
        if (!accepted) {
            throw new IOException(client.getReplyString());
        }
    }
}
