/*
 * Moves files between this machine and an FTP server through one Apache Commons Net FTPClient
 * owned by the object. connect must run first: it logs in, switches to passive mode and binary
 * transfers, and records the server's working folder right after login in homeDirectory. upload
 * and download each change back into that recorded folder before resolving remote paths, so remote
 * paths are relative to the login folder. disconnect logs out and closes the socket.
 */
package ru.galtatra.dcupdater.connectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import ru.galtatra.util.logging.Log;

public class FTPConnection implements IConnection {
    private static final String GLOBAL_NAME = "FTP Connection";
    private static final Log logger = Log.getInstance(GLOBAL_NAME);

    private String serverAddress;
    private int port = FTP.DEFAULT_PORT;
    private String username;
    private String password;
    private FTPClient ftpClient;
    private String homeDirectory;

    public FTPConnection(String url, int port, String username, String password) {
        this.serverAddress = url.replace("ftp://", "");
        // A zero or negative port keeps the default FTP control port 21.
        if (port > 0) this.port = port;
        this.username = username;
        this.password = password;
        this.ftpClient = new FTPClient();
    }

    @Override
    public boolean connect() {
        try {
            ftpClient.connect(serverAddress, port);
            logger.i("Try to connect: " + serverAddress + ":" + port);
            // Given credentials are used only when both are non-null; otherwise the client tries
            // an anonymous login.
            if (username != null && password != null)
            {
                if (!ftpClient.login(username, password)) {
                    logger.i("Failed to login to the FTP server: " + ftpClient.getReplyString());
                    ftpClient.disconnect();
                    return false;
                }

            }
            else {
                if (!ftpClient.login("anonymous", "anonymous")) {
                    logger.i("Failed to login anonymously to the FTP server: " + ftpClient.getReplyString());
                    ftpClient.disconnect();
                    return false;
                }
            }
            // Passive mode and binary type govern the later data transfers; binary keeps zip bytes
            // from ASCII line-ending conversion.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // Stored so upload and download can return here before each transfer, whatever folder
            // a previous upload left the client in.
            homeDirectory = ftpClient.printWorkingDirectory();
            if (ftpClient.isConnected()) {
                logger.i("Successful connection to the FTP server");
            }
            // The result reflects the control socket state after login and setup.
            return ftpClient.isConnected();

        } catch (IOException e) {
            logger.e("Failed to connect: "+ e.getMessage());
            return false;
        }
    }

    @Override
    public boolean upload(String localFilePath, String destFilePath) {
        try {
            File f = new File(destFilePath);
            // Walk from the login folder into the destination folders, creating the missing ones
            ftpClient.changeWorkingDirectory(homeDirectory);
            // Iterates the parent path's name elements, each entered relative to the previous one;
            // for "/a/b/x.zip" the root is skipped and the steps are "a" then "b".
            for (Path p: new File(f.getParent()).toPath()) {
                try {
                    if (!ftpClient.changeWorkingDirectory(p.toString())) {
                        ftpClient.makeDirectory(p.toString());
                        ftpClient.changeWorkingDirectory(p.toString());
                    }
                }catch (Exception e){
                    logger.e("Error to make folder " + p.toString() + " on server: " + e.getMessage());
                    return false;
                }
            }
            ftpClient.changeWorkingDirectory("./");
            try (FileInputStream inputStream = new FileInputStream(localFilePath)) {

                // Remote file name is the last path element of the form <id>_<number>.zip
                String regex = "/([a-f\\d-]+_\\d+\\.zip)$";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(destFilePath);
                // For "/data/3f2a-01_7.zip" the group is "3f2a-01_7.zip"; a name with uppercase
                // letters or without a preceding slash does not match and the upload returns
                // false.
                if (matcher.find()){
                    String result = matcher.group(1);
                    // storeFile writes into the current working folder, which is the last one
                    // entered above.
                    boolean success = ftpClient.storeFile(result, inputStream);
                    if(success){
                        logger.i("The file was successfully uploaded to the FTP server");
                    } else {
                        logger.i("Failed to upload file to FTP server");
                        return false;
                    }
                    return true;
                }else{
                    logger.i("File Not Found");
                    return false;
                }
            }
        } catch (IOException e) {
            // An IOException, such as a missing local file, ends with false.
            logger.e(e.getMessage());
        }
        return false;
    }

    @Override
    public File download(String destFilePath, String localFilePath) {
        // Without the leading slash the remote path resolves against the login folder.
        if (destFilePath.startsWith("/")) {
            destFilePath = destFilePath.substring(1);
        }

        File localFile = new File(localFilePath);

        File parentDir = localFile.getParentFile();
        // A null parent means a bare file name, which lands in the process's current folder.
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                logger.i("Failed to create directory to save file");
                return null;
            }
        }
        // Opening the stream creates or truncates the local file before the transfer, so on
        // failure an empty or partial file can remain.
        try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
            ftpClient.changeWorkingDirectory(homeDirectory);
            boolean success = ftpClient.retrieveFile(destFilePath, outputStream);
            if (success) {
                logger.i("File successfully downloaded: " + destFilePath);
                return localFile;
            } else {
                logger.i("Failed to download file: " + destFilePath);
                return null;
            }
        } catch (IOException e) {
            logger.e("Error downloading file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void disconnect() {
        // Does nothing when the client is not connected, so a second call has no effect.
        if (ftpClient.isConnected())
            try {
                ftpClient.logout();
                ftpClient.disconnect();
                logger.i("Successful disconnect from FTP");
            } catch (IOException e) {
                logger.e("Error to disconnect: " + e.getMessage());
                // Even if logout fails, the socket is still closed, and any second error is
                // ignored.
                try {
                    ftpClient.disconnect();
                } catch (IOException ignored) {
                }
            }
    }
}
