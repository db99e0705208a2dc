package my.com.calvono.rebana.discovery.business.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.discovery.api.vo.PeerDescriptorVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;

/**
 * UDP multicast beacon for zero-config LAN discovery.
 *
 * <p>It is purely a <b>convenience</b>: every verified announce beacon is fed
 * into {@link DiscoveryService#considerPeer}, so the descriptor itself still
 * travels over the HTTP handshake. Multicast is never a requirement: the mesh
 * falls back to seeds/gossip when multicast is disabled or unavailable.</p>
 *
 * <p>On {@link #stop()} a goodbye beacon is multicast so peers remove us
 * right away.</p>
 */
public class MulticastBeaconService implements SmartLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(MulticastBeaconService.class);

    private static final int BUFFER_SIZE = 4096;

    private final RebanaProperties properties;
    private final DescriptorFactory descriptorFactory;
    private final DiscoverySigner signer;
    private final DiscoveryService discoveryService;
    private final ObjectMapper objectMapper;
    private final ObservationRegistry observationRegistry;

    private MulticastSocket socket;
    private InetAddress group;
    private Thread listenerThread;
    private volatile boolean running;

    public MulticastBeaconService(RebanaProperties properties,
                                  DescriptorFactory descriptorFactory,
                                  DiscoverySigner signer,
                                  DiscoveryService discoveryService,
                                  ObjectMapper objectMapper,
                                  ObjectProvider<ObservationRegistry> observationRegistry) {
        this.properties = properties;
        this.descriptorFactory = descriptorFactory;
        this.signer = signer;
        this.discoveryService = discoveryService;
        this.objectMapper = objectMapper;
        this.observationRegistry = observationRegistry.getIfAvailable(() -> ObservationRegistry.NOOP);
    }

    @Override
    public void start() {
        RebanaProperties.Discovery cfg = properties.getDiscovery();
        if (cfg.getMode() == RebanaProperties.Discovery.Mode.SEEDS) {
            running = true; // nothing to start; seeds/gossip-only mode
            return;
        }
        RebanaProperties.Discovery.Multicast mc = cfg.getMulticast();
        // Running is set even after a failure, so the lifecycle still reports started and stop
        // still runs; set before the listener starts, whose loop reads it.
        running = true;
        try {
            // Any IOException from resolving the group, opening the socket or joining leaves
            // socket null, which turns sending and listening into no-ops.
            group = InetAddress.getByName(mc.getGroup());
            socket = new MulticastSocket(mc.getPort());
            // Address reuse lets several members on one host bind the same multicast port.
            socket.setReuseAddress(true);

            // Join on a specific NIC if one is configured; else use the default interface.
            NetworkInterface nic = (mc.getNetworkInterface() != null && !mc.getNetworkInterface().isBlank())
                    ? NetworkInterface.getByName(mc.getNetworkInterface()) : null;
            // A configured interface name that does not exist yields null and the default
            // interface is used, with no warning.
            if (nic != null) {
                socket.joinGroup(new InetSocketAddress(group, mc.getPort()), nic);
                socket.setNetworkInterface(nic);
            } else {
                joinGroupOnDefaultInterface(group);
            }

            listenerThread = new Thread(this::listen, "rebana-discovery-beacon");
            // Daemon thread so a blocked receive never holds the JVM open.
            listenerThread.setDaemon(true);
            listenerThread.start();
            LOG.info("[Discovery] Multicast beacon joined {}:{}", mc.getGroup(), mc.getPort());
        } catch (IOException e) {
            // Not fatal: the mesh still works via seeds + gossip. Don't fail startup over a beacon.
            LOG.warn("[Discovery] Multicast beacon unavailable ({}) — falling back to seeds/gossip only", e.getMessage());
            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
    }

    /** Joins the multicast group on the host's default interface. */
    private void joinGroupOnDefaultInterface(InetAddress group) throws IOException {
        socket.joinGroup(group);
    }

    /** Multicasts an announce/goodbye beacon for this member. Also used by goodbye on stop. */
    public void sendAnnounce(boolean goodbye) {
        // Covers SEEDS mode, a failed start and calls after stop.
        if (socket == null || socket.isClosed()) {
            return;
        }
        try {
            PeerDescriptorVO local = descriptorFactory.current();
            long ts = System.currentTimeMillis();
            String nonce = DiscoverySigner.randomNonce();
            String hash = descriptorFactory.currentHash();
            String canonical = DiscoverySigner.canonicalBeacon(
                    local.getApp(), local.getInstance(), local.getBaseUrl(), hash, goodbye, ts, nonce);

            BeaconMessage msg = new BeaconMessage();
            msg.setApp(local.getApp());
            msg.setInstance(local.getInstance());
            msg.setBaseUrl(local.getBaseUrl());
            msg.setHash(hash);
            msg.setGoodbye(goodbye);
            msg.setTs(ts);
            msg.setNonce(nonce);
            msg.setSig(signer.sign(canonical));

            byte[] data = objectMapper.writeValueAsBytes(msg);
            socket.send(new DatagramPacket(data, data.length, group,
                    properties.getDiscovery().getMulticast().getPort()));
            observeBeacon("sent", null);
        } catch (IOException e) {
            LOG.debug("[Discovery] Beacon send failed: {}", e.getMessage());
        }
    }

    private void listen() {
        // One buffer is reused for every packet; handle must finish with it before the next
        // receive. Beacons over 4096 bytes are truncated and fail to parse.
        byte[] buffer = new byte[BUFFER_SIZE];
        while (running && socket != null && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(packet);
            } catch (IOException e) {
                if (running) {
                    LOG.debug("[Discovery] Beacon receive error: {}", e.getMessage());
                }
                // else: socket closed during shutdown — exit quietly
            }
        }
    }

    private void handle(DatagramPacket packet) {
        try {
            BeaconMessage msg = objectMapper.readValue(
                    packet.getData(), 0, packet.getLength(), BeaconMessage.class);
            String canonical = DiscoverySigner.canonicalBeacon(
                    msg.getApp(), msg.getInstance(), msg.getBaseUrl(), msg.getHash(),
                    msg.isGoodbye(), msg.getTs(), msg.getNonce());
            // Same check order as handshakes: the nonce is stored only after signature and
            // freshness pass.
            if (!signer.verify(canonical, msg.getSig())) {
                observeBeacon("rejected", "signature");
                return;
            }
            if (!signer.isFresh(msg.getTs())) {
                observeBeacon("rejected", "skew");
                return;
            }
            if (!signer.checkAndRecordNonce(msg.getNonce())) {
                observeBeacon("rejected", "replay");
                return;
            }
            observeBeacon("received", null);
            // Our own beacon loops back and passes every check, since we signed it, so it is
            // dropped after the nonce is recorded.
            if (msg.getInstance() != null && msg.getInstance().equals(descriptorFactory.current().getInstance())) {
                return; // our own beacon echoed back over the multicast group
            }
            // A goodbye removes the app right away, without waiting for staleness.
            if (msg.isGoodbye()) {
                discoveryService.handleBeaconGoodbye(msg.getApp());
            } else {
                discoveryService.considerPeer(msg.getApp(), msg.getBaseUrl(), msg.getHash());
            }
        } catch (Exception ex) {
            // A malformed beacon is not worth an error: just ignore it.
            LOG.debug("[Discovery] Malformed beacon ignored: {}", ex.getMessage());
        }
    }

    /** Records one beacon event (sent/received/rejected) as a {@code rebana.discovery.beacon} Observation. */
    private void observeBeacon(String event, String reason) {
        Observation obs = Observation.createNotStarted("rebana.discovery.beacon", observationRegistry)
                .lowCardinalityKeyValue("event", event);
        if (reason != null) {
            obs.lowCardinalityKeyValue("reason", reason);
        }
        // Start then stop at once: the observation records a count per event and reason, not a
        // duration.
        obs.start().stop();
    }

    @Override
    public void stop() {
        // Cleared before close so the listener treats the resulting receive error as shutdown.
        running = false;
        if (socket != null && !socket.isClosed()) {
            try {
                // The goodbye must go out before close; after that sendAnnounce returns without
                // sending.
                sendAnnounce(true);
            } catch (Exception ignored) {
                // best effort on shutdown
            }
            socket.close();
        }
        if (listenerThread != null) {
            listenerThread.interrupt();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
