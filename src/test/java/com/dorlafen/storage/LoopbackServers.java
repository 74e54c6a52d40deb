package com.dorlafen.storage;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Assume;

import com.sun.net.httpserver.HttpServer;

/**
 * The servers of the remote back-ends on loopback for the tests, each serving a folder: http (the
 * JDK's HttpServer, GET only), ftp (Apache FtpServer, the user may write) and sftp (MINA SSHD);
 * smb is the share .ci/run starts.
 */
public final class LoopbackServers implements Closeable {

    /** The url of the served folder, user and password included, without a trailing '/'. */
    public final String url;

    private final Closeable stop;

    private LoopbackServers(String url, Closeable stop) {
        this.url = url;
        this.stop = stop;
    }

    public void close() throws IOException {
        stop.close();
    }

    public static LoopbackServers http(final File root) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath());
            if (f.isFile()) {
                byte[] body = Files.readAllBytes(f.toPath());
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } else
                exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return new LoopbackServers("http://127.0.0.1:" + server.getAddress().getPort(), () -> server.stop(0));
    }

    public static LoopbackServers ftp(File root, String user, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(root.getPath());
        account.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(account);
        final FtpServer server = factory.createServer();
        server.start();
        return new LoopbackServers("ftp://" + user + ":" + password + "@127.0.0.1:"
                + factory.getListener("default").getPort(), () -> server.stop());
    }

    /**
     * The host key is kept in hostKey, a file that need not exist, and is listed in .ssh/known_hosts
     * of hostKey's folder, which is user.home until the server is closed.
     */
    public static LoopbackServers sftp(File root, File hostKey, final String user, final String password)
            throws IOException, GeneralSecurityException {
        final SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(hostKey.toPath());
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((name, pw, session) -> user.equals(name) && password.equals(pw));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
        File ssh = new File(hostKey.getParentFile(), ".ssh");
        ssh.mkdirs();
        Files.write(new File(ssh, "known_hosts").toPath(), ("[127.0.0.1]:" + server.getPort() + " "
                + PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic()) + "\n").getBytes());
        final String home = System.getProperty("user.home");
        System.setProperty("user.home", hostKey.getParent());
        return new LoopbackServers("sftp://" + user + ":" + password + "@127.0.0.1:" + server.getPort(), () -> {
            System.setProperty("user.home", home);
            server.stop(true);
        });
    }

    /**
     * The url of an SMB1 share (smb://[domain;]user:pw@host[:port]/share): DBF_TEST_SMB, by default
     * the one .ci/run starts on port 1445. The calling test is skipped when nothing listens there.
     */
    public static String smb() throws IOException {
        String url = System.getenv("DBF_TEST_SMB");
        if (url == null)
            url = "smb://dbftest:dbf%pw@127.0.0.1:1445/dbftest";
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        Matcher m = Pattern.compile("@([^/:]+)(?::(\\d+))?/").matcher(url);
        Assume.assumeTrue(url, m.find());
        Socket probe = new Socket();
        try {
            probe.connect(new InetSocketAddress(m.group(1), m.group(2) == null ? 445 : Integer.parseInt(m.group(2))), 1000);
        } catch (IOException e) {
            Assume.assumeNoException("no SMB server", e);
        } finally {
            probe.close();
        }
        return url;
    }
}
