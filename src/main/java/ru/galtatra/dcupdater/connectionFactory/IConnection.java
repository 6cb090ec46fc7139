/*
 * Contract for a file connection used as connect, then uploads or downloads, then disconnect;
 * callers treat a null download result as failure.
 */
package ru.galtatra.dcupdater.connectionFactory;

import java.io.File;

public interface IConnection {
    boolean connect();

    boolean upload(String localFilePath, String destFilePath);

    File download(String destFilePath, String localFilePath);

    void disconnect();
}
