/*
 * Starts a RocketMQ name server and one broker inside the JVM for the tests and the example,
 * keeping both in static state so that every later caller in the same JVM reuses them. Each call
 * to start also creates the given topics at the broker and makes the name server see them. Callers
 * can therefore add topics at any time and always get the same address back.
 */
package com.branovik.rocketmq;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * The real RocketMQ name server and broker, started once in this JVM on 127.0.0.1 with their files
 * in a temporary folder; used by the tests and by the example.
 */
public final class EmbeddedRocketMq {

    /**
     * The topics the module subscribes to.
     */
    public static final List<String> MODULE_TOPICS = Arrays.asList("eipTopic", "sysLogQueue",
            "sysExternalInterfaceQueue", "file_preview_trans_queue", "externalApiLogQueue", "openApiLogQueue",
            "bpmTestCase", "bpmPublishExtendJar", "bpmRemoveExtendClass", "sysTypeChangeTopic", "delay-topic",
            "q_from_bpm_todo");

    /**
     * Null until the first start; a non-null value is what marks the servers as running.
     */
    private static BrokerController broker;
    private static String namesrvAddr;

    private EmbeddedRocketMq() {
    }

    /**
     * Starts the name server and the broker on the first call and creates the topics at the
     * broker, so that consumers started afterwards find their routes at once; returns the name
     * server address.
     */
    public static synchronized String start(Collection<String> topics) throws Exception {
        // Decided under the class lock, so two callers cannot both build servers.
        boolean first = broker == null;
        if (first) {
            // The name server's config, the broker's store and the client offsets all go under
            // this one fresh directory.
            Path dir = Files.createTempDirectory("rocketmq");
            // Both values are read from system properties, so they are set before any server or
            // client is built; the second puts locally stored consumer offsets in the temporary
            // folder as well.
            System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
            System.setProperty("rocketmq.client.localOffsetStoreDir", dir.resolve("offsets").toString());

            NamesrvConfig namesrvConfig = new NamesrvConfig();
            namesrvConfig.setKvConfigPath(dir.resolve("kvConfig.json").toString());
            NettyServerConfig namesrvServer = new NettyServerConfig();
            namesrvServer.setListenPort(freePort());
            NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
            namesrv.initialize();
            namesrv.start();
            // Clients get the loopback address with the port the name server was given.
            namesrvAddr = "127.0.0.1:" + namesrvServer.getListenPort();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setBrokerIP1("127.0.0.1");
            brokerConfig.setNamesrvAddr(namesrvAddr);
            NettyServerConfig brokerServer = new NettyServerConfig();
            // The broker listens on a second port two below its own.
            int port;
            // Retries until both ports are open: if 40012 is drawn, it is kept only when 40010 can
            // also be bound.
            do {
                port = freePort();
            } while (!isFree(port - 2));
            brokerServer.setListenPort(port);
            MessageStoreConfig store = new MessageStoreConfig();
            store.setStorePathRootDir(dir.resolve("store").toString());
            store.setStorePathCommitLog(dir.resolve("store").resolve("commitlog").toString());
            // 16 * 1024 * 1024 = 16 MiB commit log files keep the temporary store small.
            store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
            // The HA port must not collide either, so it also takes a free port.
            store.setHaListenPort(freePort());
            broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
            if (!broker.initialize()) {
                throw new IllegalStateException("broker failed to initialize");
            }
        }
        // Runs on every call; a topic that already exists is replaced by a new default
        // TopicConfig.
        topics.forEach(topic -> broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic)));
        if (first) {
            // Starting the broker registers it at the name server together with the topics just
            // added.
            broker.start();
        } else {
            // A running broker is re-registered at once, so the name server knows the new topics
            // before the caller's consumers ask for routes.
            broker.registerBrokerAll(true, false, true);
        }
        return namesrvAddr;
    }

    /**
     * Null before the first start; the tests use it to change topic permissions and to inspect
     * consumer groups.
     */
    public static BrokerController broker() {
        return broker;
    }

    /**
     * Binding port 0 lets the system pick a port; the socket closes on return so a server can bind
     * that port next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * True when the port can be bound on loopback right now; the probe socket is closed at once.
     */
    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
