/*
 * Runs one FTP upload or download from command-line arguments and maps the outcome to the exit
 * code. The connection must connect before any transfer and is disconnected before exiting. Any
 * first argument other than "upload" takes the download branch, where a non-null File counts as
 * success.
 */
package ru.galtatra.dcupdater;

import ru.galtatra.dcupdater.connectionFactory.FTPConnection;
import ru.galtatra.dcupdater.connectionFactory.IConnection;

// A caller's part, to run one transfer by hand:
// upload <local file> <remote path> <ftp url> <port> [<user> <password>]
// download <remote path> <local file> <ftp url> <port> [<user> <password>]
public class Example {
    public static void main(String[] args) {
        // Credentials are used only when seven or more arguments are given; with fewer, both stay
        // null.
        String username = args.length > 6 ? args[5] : null;
        String password = args.length > 6 ? args[6] : null;
        IConnection connection = new FTPConnection(args[3], Integer.parseInt(args[4]), username, password);
        if (!connection.connect()) {
            System.out.println("Connection failed");
            System.exit(1);
        }
        boolean success = args[0].equals("upload")
                ? connection.upload(args[1], args[2])
                : connection.download(args[1], args[2]) != null;
        connection.disconnect();
        System.out.println(args[0] + (success ? " succeeded" : " failed"));
        System.exit(success ? 0 : 1);
    }
}
