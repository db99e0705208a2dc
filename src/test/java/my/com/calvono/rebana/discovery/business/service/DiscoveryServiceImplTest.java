/*
 * Starts real example host applications in SEEDS mode, each on a free port, and checks how they
 * find and drop each other. start() builds the command-line arguments with one shared secret.
 * Unless the caller gives a gossip interval, it sets a one-hour interval, so gossip runs only when
 * a test calls gossipTick(). await() polls a condition for up to about a minute. The tests read
 * each host's PeerRegistry directly and call sweep() at chosen times to check when a peer becomes
 * SUSPECT and when it is removed.
 */
package my.com.calvono.rebana.discovery.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import my.com.calvono.rebana.discovery.api.vo.PeerVO;
import my.com.calvono.rebana.example.RebanaExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.TestSocketUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * SEEDS mode between instances of the example host, each on its own port with its own app id.
 */
class DiscoveryServiceImplTest {

    @Test
    void seedsAndGossipBuildTheMeshAndTheSweepDropsASilentPeer() throws Exception {
        int a = TestSocketUtils.findAvailableTcpPort();
        // A exposes its peer list over HTTP; C is seeded only with A.
        try (var hostA = start("seed-a", a, "--rebana.discovery.expose-peers=true");
             var hostC = start("seed-c", TestSocketUtils.findAvailableTcpPort(), "--rebana.discovery.seeds=http://127.0.0.1:" + a)) {
            await(() -> registry(hostA).find("seed-c").isPresent());
            // Reads the port C actually listens on, used to check the URL resolved for C's
            // endpoint.
            int c = hostC.getEnvironment().getProperty("local.server.port", Integer.class);
            // B is seeded with A, announces every second and uses a 15-second TTL, which sets the
            // sweep thresholds checked below.
            try (var hostB = start("seed-b", TestSocketUtils.findAvailableTcpPort(), "--rebana.discovery.seeds=http://127.0.0.1:" + a,
                    "--rebana.discovery.announce-interval-seconds=1", "--rebana.discovery.peer-ttl-seconds=15")) {
                PeerRegistry registryB = registry(hostB);
                await(() -> registryB.find("seed-a").isPresent() && registry(hostA).find("seed-b").isPresent());

                // B's only seed is A, so this manual tick is what makes C known to B before the
                // lookups below; the one-hour default keeps gossip from running on its own.
                hostB.getBean(DiscoveryService.class).gossipTick();
                PeerVO peerC = registryB.find("seed-c").orElseThrow();
                // Looks up by endpoint name and resolves to C's base URL plus the endpoint path;
                // an unknown name gives an empty Optional.
                ResolvedEndpoint version = registryB.endpoint("seed-c", "version").orElseThrow();
                assertEquals("http://127.0.0.1:" + c + "/api/version", version.getUrl());
                assertEquals("GET", version.getMethod());
                assertTrue(registryB.endpoint("seed-c", "no-such-endpoint").isEmpty());
                PeerVO[] exposed = new RestTemplate().getForObject("http://127.0.0.1:" + a + "/public/discovery/peers", PeerVO[].class);
                // A's exposed list holds the other two hosts and not A itself, in this order.
                assertEquals(List.of("seed-b", "seed-c"), Arrays.stream(exposed).map(PeerVO::getApp).toList());

                hostC.close();
                // Waits until 3.5 s after C was last seen. With the 15 s TTL, a sweep at that
                // point marks C SUSPECT; at 15.5 s, past the TTL, the next sweep removes it.
                Thread.sleep(Math.max(0, peerC.getLastSeen() + 3_500 - System.currentTimeMillis()));
                registryB.sweep();
                assertEquals("SUSPECT", registryB.find("seed-c").orElseThrow().getState());
                Thread.sleep(Math.max(0, peerC.getLastSeen() + 15_500 - System.currentTimeMillis()));
                registryB.sweep();
                assertTrue(registryB.find("seed-c").isEmpty());
            }
        }
    }

    @Test
    void gossipKeepsTwoSeedsUpDropsOneThatStopsAnsweringAndFindsItAgain() throws Exception {
        int x = TestSocketUtils.findAvailableTcpPort();
        int y = TestSocketUtils.findAvailableTcpPort();
        // Gossip and announce every second with a 6-second TTL, so the keep-alive and expiry
        // checks below run in seconds.
        String[] quick = {"--rebana.discovery.gossip-interval-seconds=1", "--rebana.discovery.announce-interval-seconds=1",
                "--rebana.discovery.peer-ttl-seconds=6"};
        try (var hostX = start("mesh-x", x, StringUtils.addStringToArray(quick, "--rebana.discovery.seeds=http://127.0.0.1:" + y))) {
            PeerRegistry registryX = registry(hostX);
            try (var hostY = start("mesh-y", y, StringUtils.addStringToArray(quick, "--rebana.discovery.seeds=http://127.0.0.1:" + x))) {
                await(() -> registryX.find("mesh-y").isPresent() && registry(hostY).find("mesh-x").isPresent());
                // Waiting 8 s, longer than the 6 s TTL, and then sweeping shows that the running
                // exchanges keep refreshing both peers.
                Thread.sleep(8_000);
                registryX.sweep();
                registry(hostY).sweep();
                assertEquals("UP", registryX.find("mesh-y").orElseThrow().getState());
                assertEquals("UP", registry(hostY).find("mesh-x").orElseThrow().getState());
            }
            // Y has closed; 7 s is past the 6 s TTL, so X's sweep drops Y.
            Thread.sleep(7_000);
            registryX.sweep();
            assertTrue(registryX.find("mesh-y").isEmpty());

            // Back without seeds of its own, the seed is found by the other's gossip.
            try (var hostY = start("mesh-y", y, quick)) {
                await(() -> registryX.find("mesh-y").isPresent() && registry(hostY).find("mesh-x").isPresent());
            }
        }
    }

    private static PeerRegistry registry(ConfigurableApplicationContext host) {
        return host.getBean(PeerRegistry.class);
    }

    /** An example host in SEEDS mode; unless given an interval, gossip runs only when the test calls it. */
    private static ConfigurableApplicationContext start(String app, int port, String... more) {
        List<String> args = new java.util.ArrayList<>(List.of("--server.port=" + port,
                "--rebana.discovery.enabled=true", "--rebana.discovery.app-id=" + app,
                "--rebana.discovery.base-url=http://127.0.0.1:" + port, "--rebana.discovery.mode=SEEDS",
                "--rebana.discovery.secret=mesh-secret"));
        args.addAll(List.of(more));
        // Adds the one-hour default only when the caller set no gossip interval, so the two values
        // never compete.
        if (Arrays.stream(more).noneMatch(arg -> arg.startsWith("--rebana.discovery.gossip-interval-seconds="))) {
            args.add("--rebana.discovery.gossip-interval-seconds=3600");
        }
        return new SpringApplicationBuilder(RebanaExampleApplication.class).run(args.toArray(String[]::new));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 200 ms apart, about 60 s in all; the final assertion checks once
        // more and fails the test on timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }
}
