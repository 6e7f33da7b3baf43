/*
 * Stand-in for the app's FTP server, which can't be had here. It hands on to Apache FtpServer to
 * serve a folder of this machine at port 21 (where FTPClient.connect(host) looks) to the one user
 * and password that the app logs in with, with write rights. Its data lies in stubs/ftp.
 */
package stubs;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpServerStandIn {
    private static final int PORT = 21;
    // Downloads run at about a network's pace, so that the app's download dialogs show progress
    private static final int MAX_DOWNLOAD_BYTES_PER_SECOND = 32 * 1024;

    private FtpServerStandIn() {
    }

    public static FtpServer start(File folder, String username, String password) throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(PORT);
        serverFactory.addListener("default", listenerFactory.createListener());

        BaseUser user = new BaseUser();
        user.setName(username);
        user.setPassword(password);
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(),
                new TransferRatePermission(MAX_DOWNLOAD_BYTES_PER_SECOND, 0)));
        serverFactory.getUserManager().save(user);

        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }
}
