/*
 * Tests the network task queue against two local MetricsServer instances, created for each test
 * and stopped after it. A test enqueues a request, blocks on that request's finished latch, and
 * then checks what each server recorded. SampleRequest is a minimal EncryptedRequest: it sends one
 * fixed body to an ordered list of hosts, counts onResponse calls, and opens its latch in
 * onFinish. The tests cover four behaviours: the body and path on the wire, which hosts are
 * skipped after a refusal or failing answer, dropping a request whose name is already queued, and
 * the queue thread ending on interrupt.
 */
package com.yandex.metrica.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.yandex.metrica.impl.attributes.ServiceConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskQueueTest {
    /**
     * The queue has a thread of its own, since the last test interrupts and joins it. Each test
     * instance builds a fresh queue.
     */
    private final NetworkTaskQueue queue = new NetworkTaskQueueFactory().createQueue(new ServiceConfig("test"));
    /**
     * The servers start in field initializers, so every test gets new ports and empty received
     * lists. start turns an IOException into an AssertionError, so a failed bind fails the test
     * without needing a throws clause.
     */
    private final MetricsServer first = start();
    private final MetricsServer second = start();

    static class SampleRequest extends EncryptedRequest {
        /**
         * onFinish counts this down once. send and the tests wait on it for at most 20 seconds.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        final byte[] body;
        /**
         * This plain int is written by the queue and read by the test thread after the latch
         * opens. The latch's countDown/await pair makes the write visible.
         */
        int responses;

        /**
         * The queue tries the hosts in list order, as the refusing-host test depends on.
         */
        SampleRequest(byte[] body, String... hosts) {
            this.body = body;
            setHosts(Arrays.asList(hosts));
        }

        @Override
        public boolean hasPendingData() {
            // The body is set when the queue asks for pending data, and the result of that call is
            // returned as the answer.
            return setEncryptedRequestBody(body);
        }

        @Override
        protected void appendQueryParams(Uri.Builder uriBuilder) {
            // The superclass adds the query the first test expects, encrypted_request=1. This
            // override only adds the "report" path segment.
            super.appendQueryParams(uriBuilder);
            uriBuilder.appendPath("report");
        }

        @Override
        protected void onResponse() {
            // The first test shows this runs for both a 200 and a 400 answer.
            responses++;
        }

        @Override
        public void onFinish() {
            finished.countDown();
        }
    }

    @After
    public void stop() {
        // Both servers are stopped after every test so their ports are released.
        first.stop();
        second.stop();
    }

    @Test
    public void encryptedBodyIsReadBackAndOnResponseRunsOn200And400() throws Exception {
        byte[] body = "report body".getBytes("UTF-8");
        // The first host accepts, so the second is never contacted. The server's copy of the body
        // must equal these plain bytes.
        SampleRequest request = send(new SampleRequest(body, first.getUrl(), second.getUrl()));
        assertTrue(request.isSuccessful());
        assertEquals(1, request.responses);
        MetricsServer.Received received = first.getReceived().get(0);
        assertEquals("/report", received.path);
        assertEquals("encrypted_request=1", received.query);
        assertArrayEquals(body, received.body);

        // A 400 still gets onResponse, and the same body goes to no other host.
        first.failNext(1, 400);
        request = send(new SampleRequest(body, first.getUrl(), second.getUrl()));
        assertFalse(request.isSuccessful());
        assertEquals(1, request.responses);
        assertEquals(1, first.getReceived().size());
        assertEquals(0, second.getReceived().size());
    }

    @Test
    public void refusingAndFailingHostsArePassedOver() throws Exception {
        // Binding to port 0 picks a free loopback port. Closing the socket at once leaves a port
        // with no listener, so connecting to it is refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String refusing = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        // The hosts are tried in this order: refused connection, then a 503 from first, then
        // success on second. first records nothing because it failed.
        first.failNext(1, 503);
        SampleRequest request = send(new SampleRequest(new byte[]{1}, refusing, first.getUrl(), second.getUrl()));
        assertTrue(request.isSuccessful());
        assertEquals(0, first.getReceived().size());
        assertEquals(1, second.getReceived().size());
    }

    @Test
    public void requestOfAQueuedNameIsDropped() throws Exception {
        // taken opens once the queue thread is inside blocker's isHighPriority, and release keeps
        // the thread there until all three requests are enqueued.
        final CountDownLatch taken = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Holds the queue's thread while it picks this request's executor.
        SampleRequest blocker = new SampleRequest(new byte[]{0}, first.getUrl()) {
            @Override
            public boolean isHighPriority() {
                taken.countDown();
                // This waits on the queue's own thread for at most 20 seconds, so the three
                // enqueues below happen while the queue is busy.
                await(release);
                return false;
            }
        };
        queue.enqueue(blocker);
        await(taken);
        // queued and sameName are both plain SampleRequest. The empty braces on otherName make it
        // an anonymous subclass, which the test treats as a different name.
        SampleRequest queued = new SampleRequest(new byte[]{1}, first.getUrl());
        SampleRequest sameName = new SampleRequest(new byte[]{2}, first.getUrl());
        SampleRequest otherName = new SampleRequest(new byte[]{3}, first.getUrl()) {
        };
        queue.enqueue(queued);
        queue.enqueue(sameName);
        queue.enqueue(otherName);
        release.countDown();

        // otherName is enqueued last, so once it finishes every request that was going to run has
        // run.
        await(otherName.finished);
        // sameName's latch never opened: it was dropped, not run.
        assertEquals(1, sameName.finished.getCount());
        // The three bodies received are {0} from blocker, {1} from queued and {3} from otherName,
        // so index 2 holds {3}.
        assertEquals(3, first.getReceived().size());
        assertArrayEquals(new byte[]{3}, first.getReceived().get(2).body);
    }

    @Test
    public void anInterruptEndsTheQueuesThread() throws Exception {
        // With nothing enqueued, an interrupt alone must end the thread within the 5-second join.
        queue.interrupt();
        queue.join(5000);
        assertFalse(queue.isAlive());
    }

    private SampleRequest send(SampleRequest request) {
        queue.enqueue(request);
        await(request.finished);
        return request;
    }

    private static void await(CountDownLatch latch) {
        try {
            // The 20-second bound makes a stuck queue fail the test instead of hanging it. A
            // timeout returns false and fails assertTrue.
            assertTrue(latch.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static MetricsServer start() {
        try {
            // Each call opens a new server on its own port.
            return new MetricsServer();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
