/*
 * Runs two example hosts in MULTICAST mode on the lo interface, sharing one secret and one beacon
 * UDP port. After the hosts discover each other, the test sends a hand-built beacon with a bogus
 * signature to the multicast group. It waits until host one's timer for signature rejections
 * counts it, and checks that the sender was not registered. Finally it closes host two and waits
 * until host one drops it.
 */
package my.com.calvono.rebana.discovery.business.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import my.com.calvono.rebana.example.RebanaExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.TestSocketUtils;

/**
 * MULTICAST mode between two instances of the example host, with the beacons pinned to lo.
 */
class MulticastBeaconServiceTest {

    @Test
    void beaconsMeshTwoHostsRejectAForgedOneAndGoodbyeRemovesAPeer() throws Exception {
        int beaconPort;
        // Binding UDP port 0 picks a free port; the socket is closed at once so both hosts can use
        // that port for beacons.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            beaconPort = probe.getLocalPort();
        }
        try (var one = start("beacon-one", beaconPort); var two = start("beacon-two", beaconPort)) {
            PeerRegistry registryOne = one.getBean(PeerRegistry.class);
            await(() -> registryOne.find("beacon-two").isPresent()
                    && two.getBean(PeerRegistry.class).find("beacon-one").isPresent());

            MeterRegistry meters = one.getBean(MeterRegistry.class);
            // A baseline taken before sending, so the wait below detects this beacon's rejection
            // rather than an earlier one.
            double rejected = rejected(meters);
            // A well-formed beacon with a current timestamp and a fresh nonce, so only its
            // signature is wrong; it has 64 hex characters, the length of a hex HMAC-SHA256.
            String forged = "{\"app\":\"intruder\",\"instance\":\"x\",\"baseUrl\":\"http://127.0.0.1:1\",\"hash\":\"h\","
                    + "\"goodbye\":false,\"ts\":" + System.currentTimeMillis() + ",\"nonce\":\"" + UUID.randomUUID()
                    + "\",\"sig\":\"" + "0".repeat(64) + "\"}";
            byte[] data = forged.getBytes(StandardCharsets.UTF_8);
            try (MulticastSocket socket = new MulticastSocket()) {
                // Sends on lo, the interface both hosts are pinned to, at the group address and
                // beacon port they listen on.
                socket.setNetworkInterface(NetworkInterface.getByName("lo"));
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.42.99"), beaconPort));
            }
            await(() -> rejected(meters) > rejected);
            assertTrue(registryOne.find("intruder").isEmpty());

            two.close();
            // The test calls no sweep here, so host one removes host two on its own within the
            // await window.
            await(() -> registryOne.find("beacon-two").isEmpty());
        }
    }

    private static double rejected(MeterRegistry meters) {
        Timer timer = meters.find("rebana.discovery.beacon").tags("event", "rejected", "reason", "signature").timer();
        // The timer does not exist until the first rejection, so its absence counts as zero.
        return timer == null ? 0 : timer.count();
    }

    private static ConfigurableApplicationContext start(String app, int beaconPort) {
        int port = TestSocketUtils.findAvailableTcpPort();
        return new SpringApplicationBuilder(RebanaExampleApplication.class).run("--server.port=" + port,
                "--rebana.discovery.enabled=true", "--rebana.discovery.app-id=" + app,
                "--rebana.discovery.base-url=http://127.0.0.1:" + port, "--rebana.discovery.mode=MULTICAST",
                "--rebana.discovery.secret=beacon-secret", "--rebana.discovery.announce-interval-seconds=1",
                "--rebana.discovery.multicast.port=" + beaconPort, "--rebana.discovery.multicast.network-interface=lo");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }
}
