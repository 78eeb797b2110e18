/*
 * Replacement for ftp4j, which no registry here serves: the listener that FTPClient.upload calls.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
