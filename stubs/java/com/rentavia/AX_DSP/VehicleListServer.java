package com.rentavia.AX_DSP;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * STAND-IN for the vehicle-list server, not the real one: a local FTP server on this machine
 * (127.0.0.1:2121, where the app's vehicle_list_server setting points) serving
 * stubs/server/vehicle_types.xml, a newer list than the one the app ships. MockFtpServer does
 * the FTP.
 */
public final class VehicleListServer {

    public static final int PORT = 2121;
    private static FakeFtpServer server;

    private VehicleListServer() {
    }

    public static void Start() throws IOException, InterruptedException {
        if (server != null) return;
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/"));
        files.add(new FileEntry("/vehicle_types.xml",
                new String(Files.readAllBytes(Paths.get("stubs/server/vehicle_types.xml")), StandardCharsets.UTF_8)));
        UserAccount anonymous = new UserAccount("anonymous", "", "/");
        anonymous.setPasswordCheckedDuringValidation(false);
        server = new FakeFtpServer();
        server.setServerControlPort(PORT);
        server.setFileSystem(files);
        server.addUserAccount(anonymous);
        server.start();
        while (!server.isStarted()) Thread.sleep(5);
    }

    public static void Stop() {
        if (server != null) server.stop();
        server = null;
    }
}
